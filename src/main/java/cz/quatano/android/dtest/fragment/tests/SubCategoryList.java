/*
 * Shows the subcategories of one category as a list, filled from the local database and refreshed
 * by a background loader whose Boolean result says whether fresh data arrived. The category comes
 * from the field or, after recreation, from the "id" argument looked up through the helper's DAO.
 * loadData splits the rows into locked ones (availability -1) and unlocked ones. When both groups
 * exist, it adds two header rows marked by a category id of Integer.MIN_VALUE, and the adapter
 * uses that marker to pick a title layout. Tapping a row opens a product list for that row.
 */
package cz.quatano.android.dtest.fragment.tests;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cz.quatano.android.dtest.Properties;
import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.api.entity.Category;
import cz.quatano.android.dtest.api.entity.SubCategory;
import cz.quatano.android.dtest.api.loader.Loaders;
import cz.quatano.android.dtest.api.loader.SubCategoryLoader;
import cz.quatano.android.dtest.fragment.base.BaseListFragment;
import cz.quatano.android.lib.ArrayAdapter;
import cz.quatano.android.lib.utils.Utils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SubCategoryList extends BaseListFragment implements LoaderManager.LoaderCallbacks<Boolean> {
    public static final String TAG = "SubCategoryList";

    private MyAdapter adapter;
    /**
     * Backing list shared with the adapter; loadData clears and refills it in place, so the
     * adapter always sees the same list object.
     */
    private List<SubCategory> subCategories;
    /**
     * Locked subcategories from the last load; getView also checks whether it is empty to decide
     * about hiding availability.
     */
    private List<SubCategory> locked;
    private Category category;

    /**
     * Also stores the id in the arguments so getCategory can reload the category after recreation;
     * the fragment must already have an arguments bundle.
     */
    public SubCategoryList setCategory(Category category) {
        this.category = category;

        getArguments().putInt("id", category.getId());
        return this;
    }

    /**
     * Lazily loads the category by the stored id; on SQLException it logs and returns null, which
     * onActivityCreated treats as nothing to show.
     */
    private Category getCategory() {
        if (category == null) {
            try {
                category = getHelper().getCategoryDao().queryForId(getArguments().getInt("id"));
            } catch (SQLException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }

        return category;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A retained fragment does not run onCreate again, so these lists survive configuration
        // changes.
        locked = new ArrayList<>();
        subCategories = new ArrayList<>();

        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a category there is no id for the query or the loader, so setup stops here.
        if (getCategory() == null) return;

        setTitle(getCategory().getName());

        // Built for each new activity, so the retained fragment keeps no destroyed one.
        adapter = new MyAdapter(getActivity(), R.layout.list_subcategory, subCategories);

        // The loader id must match the check in onLoadFinished. forceLoad starts a fresh load even
        // when the loader already exists.
        getLoaderManager().initLoader(Loaders.SUB_CATEGORIES, null, this).forceLoad();

        setListAdapter(adapter);

        // Stays hidden until loadData finds rows or knows none can be fetched.
        setListShown(false);
        // Shows what is already stored while the loader fetches fresh data.
        loadData();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            ProductList fragment = new ProductList();
            fragment.setSubCategory(subCategories.get(position));
            getBaseActivity().replaceFragment(fragment);
        } catch (Exception e) { /* We don't care */ }
    }

    /**
     * Rebuilds the list from the database; e.g. unlocked A, B and locked C give [bought header, A,
     * B, other header, C], while an all-unlocked or all-locked result is just the sorted list with
     * no headers.
     */
    private void loadData() {
        try {
            subCategories.clear();
            locked.clear();

            List<SubCategory> list = SubCategory.getSubCategories(getHelper(), getCategory().getId());

            List<SubCategory> unlocked = new ArrayList<>();
            for (SubCategory subCategory : list) {
                if (isSubCategoryLocked(subCategory)) locked.add(subCategory);
                else unlocked.add(subCategory);
            }

            if (!locked.isEmpty() && !unlocked.isEmpty()) {
                SubCategory bought = new SubCategory();
                bought.setName(getString(R.string.bought_and_free));
                // MIN_VALUE is the marker getView uses to render this as a header.
                bought.setCategoryId(Integer.MIN_VALUE);

                SubCategory other = new SubCategory();
                other.setName(getString(R.string.other));
                other.setCategoryId(Integer.MIN_VALUE);

                subCategories.add(bought);
                Collections.sort(unlocked);
                subCategories.addAll(unlocked);
                subCategories.add(other);
                Collections.sort(locked);
                subCategories.addAll(locked);
            } else {
                Collections.sort(list);
                subCategories.addAll(list);
            }

            // When online with no rows, the progress stays until the loader reports; when offline,
            // nothing will arrive, so the list is shown with an offline message if empty.
            if (subCategories.size() > 0 || !Utils.isInternetAvailable(getActivity())) {
                setListShown(true);

                if (subCategories.size() == 0) {
                    setEmptyText(getString(R.string.load_error_offline));
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        // Also runs after an SQLException, so the adapter reflects the lists cleared above.
        adapter.notifyDataSetChanged();
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        // Builds the loader for the current category's id.
        return new SubCategoryLoader(getCategory().getId(), getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
        // On success the data is reread from the database; on failure an error appears only if
        // nothing is shown and the device is online, since loadData already handles the offline
        // case.
        if (loader.getId() == Loaders.SUB_CATEGORIES && data) {
            loadData();
        } else if (subCategories.isEmpty() && Utils.isInternetAvailable(getActivity())) {
            showConnectionError();
        }
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) { }

    private boolean isSubCategoryLocked(SubCategory subCategory) {
        // -1 marks locked; getView treats 0 as free and any other value as the epoch millisecond
        // time until which the row is available.
        return subCategory.getAvailability(getHelper()) == -1;
    }

    private class MyAdapter extends ArrayAdapter<SubCategory> {

        private LayoutInflater mInflater;

        private int textViewResourceId;

        public MyAdapter(Context context, int textViewResourceId, List<SubCategory> objects) {
            super(context, textViewResourceId, objects);
            this.textViewResourceId = textViewResourceId;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SubCategory subCategory = getItem(position);

            // Header rows get the title layout; the tag type check stops a recycled row view of
            // the other kind from being reused.
            if (subCategory.getCategoryId() == Integer.MIN_VALUE) {
                ViewHolderTitle holder;
                if (convertView != null && convertView.getTag() instanceof ViewHolderTitle) {
                    holder = (ViewHolderTitle) convertView.getTag();
                } else {
                    holder = new ViewHolderTitle();
                    convertView = mInflater.inflate(R.layout.list_title, null);
                    holder.text = (TextView) convertView.findViewById(android.R.id.text1);

                    convertView.setTag(holder);
                }
                convertView.setFocusable(true);

                holder.text.setText(subCategory.getName());
            } else {
                ViewHolder holder;

                if (convertView != null && convertView.getTag() instanceof ViewHolder) {
                    holder = (ViewHolder) convertView.getTag();
                } else {
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(textViewResourceId, null);
                    holder.text = (TextView) convertView.findViewById(android.R.id.text1);
                    holder.text2 = (TextView) convertView.findViewById(android.R.id.text2);
                    holder.availabilityContainer = convertView.findViewById(R.id.availabilityContainer);


                    convertView.setTag(holder);
                }

                holder.text.setText(subCategory.getName());

                // Availability is hidden for locked rows, and also when nothing is locked and
                // Properties.isUser is true.
                if (subCategory.getAvailability(getHelper()) == -1 || (locked.isEmpty() && Properties.isUser(getContext()))) {
                    holder.availabilityContainer.setVisibility(View.GONE);
                } else {
                    holder.availabilityContainer.setVisibility(View.VISIBLE);

                    if (subCategory.getAvailability(getHelper()) == 0) {
                        holder.text2.setText(getString(R.string.free));
                    } else {
                        // The availability value becomes a Date and is shown as day and month
                        // only.
                        holder.text2.setText(getString(R.string.until) + " "
                                + new SimpleDateFormat("dd.MM.").format(new Date(subCategory.getAvailability(getHelper()))));
                    }

                }
            }

            return convertView;
        }

        /**
         * Cached on the row view's tag so recycled views skip the findViewById lookups.
         */
        private class ViewHolder {
            TextView text;
            TextView text2;
            View availabilityContainer;
        }

        private class ViewHolderTitle {
            TextView text;
        }
    }
}
