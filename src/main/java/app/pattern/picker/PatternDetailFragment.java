/*
 * Shows one pattern: a 4-column grid built from urlList, its name, and download and back buttons.
 * zipUrl, name, urlList and imageUrl are saved in onSaveInstanceState and restored in
 * onActivityCreated, which then passes the list to the grid adapter. The download button calls
 * startDownload, which swaps the button for a progress view and works out the target file with the
 * static path helpers. Those helpers place files under <app files dir>/pattern/<category>, and
 * sortNewestFirst orders Files by modification time.
 */
package app.pattern.picker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import light.crown.editor.R;

public class PatternDetailFragment extends Fragment
{
    View.OnClickListener clickListener = new ButtonClickListener();

    String zipUrl;
    String[] urlList;
    PatternGridAdapter patternAdapter;

    String name = "";
    Context context;

    String imageUrl;
    View progressContainer;
    View downloadButton;
    /**
     * While true, the download button starts a download; otherwise it pops recent back-stack
     * entries.
     */
    boolean canDownload = true;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View mainView = inflater.inflate(R.layout.fragment_pattern, container, false);
        context = mainView.getContext();
        TextView downloadTextView;
        ProgressBar downloadProgressBar;

        recyclerView = (RecyclerView) mainView.findViewById(R.id.recycler_view_pattern_detail);
        recyclerView.setHasFixedSize(true);

        layoutManager = new GridLayoutManager(context, 4);

        recyclerView.setLayoutManager(layoutManager);
        // urlList holds whatever was set before the view was made; its value restored from state
        // arrives later, through setUrls.
        patternAdapter = new PatternGridAdapter(context, urlList);
        recyclerView.setAdapter(patternAdapter);

        // The name is shown only when an image URL is set; otherwise the layout's own text stays.
        if (imageUrl != null)
        {
            TextView nameTextView = (TextView) mainView.findViewById(R.id.text_view_name_pattern_detail);
            nameTextView.setText(name);
        }

        downloadTextView = (TextView) mainView.findViewById(R.id.text_view_pattern_download);
        downloadProgressBar = (ProgressBar) mainView.findViewById(R.id.progress_bar_pattern_download);

        downloadButton = mainView.findViewById(R.id.button_pattern_download);
        downloadButton.setOnClickListener(clickListener);
        progressContainer = mainView.findViewById(R.id.pattern_detail_progress_container);

        View backButton = mainView.findViewById(R.id.button_pattern_detail_back);
        backButton.setOnClickListener(clickListener);
        return mainView;
    }

    public void startDownload(Context context, String zipName, String imagePath)
    {
        downloadButton.setVisibility(View.INVISIBLE);
        progressContainer.setVisibility(View.VISIBLE);
        if (context != null)
        {
            // Only the last path segment is kept, so "a/b/p.zip" becomes "p.zip"; with no '/',
            // lastIndexOf gives -1 and the whole name is used. imagePath is passed on as the
            // category folder.
            File patternFile = getPatternFile(zipName.substring(zipName.lastIndexOf('/') + 1, zipName.length()), context, imagePath);
            if (patternFile != null)
            {
                File patternDir = patternFile.getParentFile();
                if (patternDir.isDirectory())
                {

                }
            }
        }
    }

    public static File getPatternFile(String path, Context context, String category)
    {
        if (context == null)
        {
            return null;
        }
        // Only the path is built here; no file is created.
        File patternDir = PatternDetailFragment.getPatternDir(context, category);
        File patternFile = null;
        if (patternDir != null)
        {
            patternFile = new File(patternDir, path);
        }
        return patternFile;
    }

    public static File getPatternDir(Context context, String category)
    {
        if (context == null)
        {
            return null;
        }
        String filesPath;

        // If getFilesDir returns null, the path falls back to the package data directory plus
        // "/files".
        File dir = context.getFilesDir();
        if (dir == null)
        {
            filesPath = getFilesPath(context);
            if (filesPath == null)
            {
                return null;
            }
            File patternDir = new File(filesPath + "/pattern/" + category);
            // mkdir makes only the final folder and its result is not checked, so the File is
            // returned whether or not it exists.
            patternDir.mkdir();
            return patternDir;
        }
        filesPath = dir.getAbsolutePath();
        File patternDir = new File(filesPath + "/pattern/" + category);
        patternDir.mkdir();
        return patternDir;
    }

    public static String getFilesPath(Context context)
    {
        try
        {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            String dataDir = packageInfo.applicationInfo.dataDir;

            // The same "files" folder that getFilesDir would give, derived from PackageInfo.
            return dataDir + "/files";
        } catch (Exception e)
        {
            // Any failure, such as the package not being found, gives null, and getPatternDir then
            // returns null.
            return null;
        }
    }

    // Restores the pattern details written by onSaveInstanceState.
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // This runs after onCreateView, so patternAdapter already exists and receives the restored
        // list.
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null)
        {
            zipUrl = savedInstanceState.getString("zipUrl");
            name = savedInstanceState.getString("name");
            urlList = savedInstanceState.getStringArray("urlList");
            imageUrl = savedInstanceState.getString("imageUrl");
            if (patternAdapter != null)
                if (urlList != null)
                    patternAdapter.setUrls(urlList);
        }
    }

    void popRecentScreens()
    {
        android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        // Pending transactions run first so the count includes them.
        fm.executePendingTransactions();
        int backStackEntryCount = fm.getBackStackEntryCount();
        // At most two entries are popped: with 5 entries it pops 2, with 1 entry it pops 1. Each
        // popBackStack call is queued and runs later.
        if (backStackEntryCount > 2)
            backStackEntryCount = 2;
        for (int i = 0; i < backStackEntryCount; i++)
        {
            fm.popBackStack();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onActivityCreated.
        outState.putString("zipUrl", zipUrl);
        outState.putString("name", name);
        outState.putStringArray("urlList", urlList);
        outState.putString("imageUrl", imageUrl);
    }

    class ButtonClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            if (id == R.id.button_pattern_download)
            {
                if (canDownload)
                {
                    // An empty category puts the file directly in the "pattern" folder.
                    startDownload(context, zipUrl, "");
                } else
                {
                    popRecentScreens();
                }
            } else if (id == R.id.button_pattern_detail_back)
            {
                getActivity().onBackPressed();
            }
        }
    }

    static class NewestFirstComparator implements Comparator<File>
    {
        @Override
        public int compare(File file1, File file2)
        {
            // Later times sort first: with times 100 and 200, compare(file at 100, file at 200)
            // returns 1, so the file at 200 comes before it.
            if (file1.lastModified() < file2.lastModified())
                return 1;
            else if (file1.lastModified() > file2.lastModified())
            {
                return -1;
            } else
            {
                return 0;
            }
        }
    }

    public static void sortNewestFirst(File[] list)
    {
        // The array must not hold nulls or lastModified throws.
        Arrays.sort(list, new NewestFirstComparator());
    }
}
