package cz.quatano.android.dtest.fragment.search;

import cz.quatano.android.dtest.activity.base.BaseSearchActivity;
import cz.quatano.android.dtest.fragment.base.BaseSearchListFragment;

/**
 * Full-text search over tested and dangerous products, listed by category. Skeleton: the search issue fills it.
 */
public class SearchCategoryList extends BaseSearchListFragment implements BaseSearchActivity.Searchable {

	private static final String ARG_DANGEROUS_ONLY = "dangerousOnly";

	public SearchCategoryList setDangerousProductOnly(boolean dangerousOnly) {
		getArguments().putBoolean(ARG_DANGEROUS_ONLY, dangerousOnly);
		return this;
	}
}
