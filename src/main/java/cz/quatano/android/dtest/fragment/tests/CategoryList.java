/*
 * Shows product categories from the local database as a list of images, refreshes them through a
 * background loader, and opens a sub-category list when one is tapped. onActivityCreated builds
 * the image loader, then the adapter over the shared categories list, then registers the loader
 * and fills the list from the database. onResume forces a new load, and onLoadFinished calls
 * deleteAll on the image loader and rereads the database when the load succeeds. Typing a query or
 * scanning a barcode leads to search screens instead. The nested image loader keeps category
 * images in their own cache folder and gives each one a pressed and an unpressed look.
 */
package cz.quatano.android.dtest.fragment.tests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import cz.quatano.android.dtest.R;
import cz.quatano.android.dtest.activity.base.BaseSearchActivity;
import cz.quatano.android.dtest.adapter.ImageListAdapter;
import cz.quatano.android.dtest.api.entity.Category;
import cz.quatano.android.dtest.api.loader.CategoryLoader;
import cz.quatano.android.dtest.api.loader.Loaders;
import cz.quatano.android.dtest.fragment.base.BaseSearchListFragment;
import cz.quatano.android.dtest.fragment.search.SearchCategoryList;
import cz.quatano.android.dtest.tools.ImageLoader;
import cz.quatano.android.dtest.tools.barcode.BarCodeIntentUtils;
import cz.quatano.android.dtest.tools.barcode.BarcodeSearchDialog;
import cz.quatano.android.lib.ArrayAdapter;
import cz.quatano.android.lib.utils.Utils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoryList extends BaseSearchListFragment implements LoaderManager.LoaderCallbacks<Boolean>, BaseSearchActivity.Searchable {
    public static final String TAG = "CategoryList";

    /**
     * Shared by reference with the adapter; loadData refills it in place with clear and addAll so
     * the adapter sees every change without being rebuilt.
     */
    protected List<Category> categories;
    protected ArrayAdapter<?> adapter;
    private CategoryImageLoader imageLoader;
    /**
     * Set by onActivityResult and read once in onResume, which then clears it so the dialog is not
     * shown again on a later resume.
     */
    private String barcodeResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.title_activity_test_results);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * Replaces categories with a fresh empty list and binds the new adapter to that same list, so
     * both always hold the same rows.
     */
    protected ArrayAdapter<?> getAdapter() {
        this.categories = new ArrayList<>();
        return new ImageListAdapter<>(getActivity(), imageLoader, R.layout.list_category, categories);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built for each new activity, so the retained fragment keeps no destroyed one. The
        // loader must come before getAdapter(), because the adapter is built with it.
        imageLoader = new CategoryImageLoader(getActivity());
        adapter = getAdapter();
        this.getLoaderManager().initLoader(Loaders.CATEGORIES, null, this);
        setListAdapter(adapter);
        // Keeps the progress view up until loadData decides there is something to show.
        setListShown(false);
        loadData();
    }

    protected void startBarcodeSearchDialog(String barcodeResult) {
        new BarcodeSearchDialog()
                .setQuery(barcodeResult)
                .show(getFragmentManager(), "barcodeResult");
    }

    protected int getListSize() {
        return categories.size();
    }

    @Override
    public void onResume() {
        // Destroying before restarting and calling forceLoad makes every resume run a fresh fetch
        // instead of getting a cached result.
        getLoaderManager().destroyLoader(Loaders.CATEGORIES);
        getLoaderManager().restartLoader(Loaders.CATEGORIES, null, this).forceLoad();
        // Empty text does not open the search screen, because onQueryTextChange only reacts to
        // text with at least one character.
        getSearchActivity().setQuery("");
        // Android delivers onActivityResult before onResume, so a scan result stored there is
        // shown here.
        if(barcodeResult != null) {
            startBarcodeSearchDialog(barcodeResult);
            barcodeResult = null;
        }
        super.onResume();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(TAG, "" + position);
        Log.d(TAG, "" + categories.get(position).getName());
        getSearchActivity().collapseSearch();

        SubCategoryList categoryList = new SubCategoryList()
                .setCategory(categories.get(position));
        getBaseActivity().replaceFragment(categoryList);
    }

    protected void loadData() {
        try {
            List<Category> list = getHelper().getCategoryDao().queryForAll();
            categories.clear();
            categories.addAll(list);
            // The list is shown when there are rows or when there is no connection; online with no
            // rows, the spinner stays up because the loader is still expected to fill the
            // database. Offline with no rows, the offline error text is shown.
            if (categories.size() > 0 || !Utils.isInternetAvailable(getActivity())) {
                setListShown(true);
                if (categories.size() == 0) {
                    setEmptyText(getString(R.string.load_error_offline));
                }
            }
        } catch (SQLException e) {
            // If the query fails, categories keeps its old rows; sorting and notifying still run
            // on them.
            Log.e(TAG, Log.getStackTraceString(e));
        }
        // Uses Category's natural ordering.
        Collections.sort(categories);
        adapter.notifyDataSetChanged();
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        return new CategoryLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
        // Destroyed right away so the finished result is not delivered again.
        getLoaderManager().destroyLoader(Loaders.CATEGORIES);
        // On failure an error is shown only when the list is empty and the device is online; for
        // example, with no rows and a connection, showConnectionError runs, while offline the
        // empty text from loadData already explains it.
        if (loader.getId() == Loaders.CATEGORIES && success) {
            imageLoader.deleteAll();
            loadData();
        } else if (getListSize() == 0 && Utils.isInternetAvailable(getActivity())) {
            showConnectionError();
        }
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The scan action is hidden while the search field is open.
        menu.findItem(R.id.scan).setVisible(!getSearchActivity().isSearchOpen());

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d("CategoryList", "onCreateOptionsMenu");
        MenuItem scan = menu.add(Menu.NONE, R.id.scan, Menu.NONE, R.string.action_scan);
        scan.setIcon(R.drawable.ic_action_barcode);
        scan.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        scan.setOnMenuItemClickListener(item -> {
            BarCodeIntentUtils.startScan(this);
            // Returning false leaves the click unhandled, so the menu's usual item handling can
            // still run.
            return false;
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Posting to a Handler delays the fragment swap until the current text-change callback has
     * returned.
     */
    protected void onSearchStarted() {
        (new Handler()).post(() ->
                getBaseActivity().replaceFragment(new SearchCategoryList().
                        withFirstSearchFocus(), true)
        );
   }

    @Override
    protected boolean onQueryTextChange(String newText, boolean queryChanged) {
        if (newText.length()>0) {
            onSearchStarted();
        }
        return super.onQueryTextChange(newText, queryChanged);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request or a cancelled scan is passed on to the base class.
        if(requestCode == BarCodeIntentUtils.REQUEST_CODE_SCAN &&
                resultCode == Activity.RESULT_OK) {
            barcodeResult = BarCodeIntentUtils.extractBarCodeResult(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static class CategoryImageLoader extends ImageLoader {

        public CategoryImageLoader(Context context) {
            super(context);
        }

        @Override
        public File getCacheDir() {
            // Keeps category images in a "category" subfolder of the parent cache directory.
            return new File(super.getCacheDir().getAbsolutePath() + "/category");
        }


        @Override
        protected void setImage(ImageView imageView, Bitmap bitmap, String url) {
            imageView.setTag(R.id.body, url);
            Log.v("ImageLoader", "setting image bitmap1");
            // we need to create statelistdrawable separately for each image
            final StateListDrawable sld = new StateListDrawable();
            final BitmapDrawable defImg = new BitmapDrawable(mCtx.getResources(), bitmap);
            // take inverted copy of source image for the default state
            final BitmapDrawable pressImg = new BitmapDrawable(mCtx.getResources(), invertColor(bitmap));

            // define image that will be displayed when state_pressed is true
            sld.addState(new int[]{android.R.attr.state_pressed}, defImg);
            // define image that will be displayed when state_pressed is false
            sld.addState(new int[]{}, colorize(pressImg, 0, 0, (float) 0.4));

            // The drawable is applied inside a task posted to the loader's handler rather than
            // directly in this method.
            this.handler.post(() -> {
                Log.v("ImageLoader", "setting image bitmap2");
                imageView.setImageDrawable(sld);
                imageView.invalidate();
            });
        }

        /**
         * @param shiftH    -180 to 180
         * @param shiftS    -1 to 1 (modify saturation)
         * @param shiftV    -1 to 1 (modify Value(brightness))
         */

        BitmapDrawable colorize(BitmapDrawable bdrawable, float shiftH, float shiftS, float shiftV) {
            // getPixel and setPixel need a mutable bitmap, so the pixels are copied into a mutable
            // ARGB_8888 bitmap first; the source drawable's bitmap is left as it was.
            Bitmap bitmap = bdrawable.getBitmap();
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            float[] pixelHSV = new float[3];
            for (int x = 0; x < bitmap.getWidth(); x++) {
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    int c = bitmap.getPixel(x, y);
                    Color.colorToHSV(c, pixelHSV);
                    // Shifts are added without clamping here; Color.HSVToColor pins values that
                    // fall out of range, so with shiftV 0.4 a pixel at value 0.8 becomes 1.2 and
                    // ends up at 1.0. Each pixel's alpha is kept.
                    pixelHSV[0] = pixelHSV[0] + shiftH;
                    pixelHSV[1] = pixelHSV[1] + shiftS;
                    pixelHSV[2] = pixelHSV[2] + shiftV;
                    bitmap.setPixel(x, y, Color.HSVToColor(Color.alpha(c), pixelHSV));
                }
            }
            return new BitmapDrawable(mCtx.getResources(), bitmap);
        }

        /**
         * Each color channel becomes alpha minus the channel plus 1, and alpha stays the same; an
         * opaque pixel with red 100 gets red 255 - 100 + 1 = 156, and red 0 gives 256, which is
         * clamped to 255.
         */
        private Bitmap invertColor(Bitmap bmpOriginal) {
            ColorMatrix cmNegative = new ColorMatrix(new float[]
                    {
                            -1, 0, 0, 1, 1,
                            0, -1, 0, 1, 1,
                            0, 0, -1, 1, 1,
                            0, 0, 0, 1, 0
                    });

            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(cmNegative));
            // The result has the source's size and config, and the filtered source is drawn onto
            // it with an identity matrix.
            Bitmap bmpInverted = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), bmpOriginal.getConfig());
            Canvas canvas = new Canvas(bmpInverted);
            canvas.drawBitmap(bmpOriginal, new Matrix(), paint);
            return bmpInverted;
        }
    }
}
