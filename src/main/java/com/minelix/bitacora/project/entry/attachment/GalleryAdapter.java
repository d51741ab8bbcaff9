/*
 * Builds one GalleryItemFragment for each attachment in the entry and passes it that attachment
 * and its position as arguments. The page count follows the entry's attachment array.
 */
package com.minelix.bitacora.project.entry.attachment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.minelix.bitacora.project.entry.ProjectEntry;

public class GalleryAdapter extends FragmentPagerAdapter {
    ProjectEntry projectEntry;

    public GalleryAdapter(FragmentManager fm, ProjectEntry projectEntry) {
        super(fm);
        this.projectEntry = projectEntry;
    }

    /**
     * FragmentPagerAdapter calls this only for a position whose fragment the fragment manager does
     * not already hold.
     */
    @Override public Fragment getItem(int position) {
        GalleryItemFragment itemFragment = new GalleryItemFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("attachment", projectEntry.getAttachments()[position]);
        bundle.putInt("position", position);
        itemFragment.setArguments(bundle);
        return itemFragment;
    }

    @Override public int getCount() {
        return projectEntry.getAttachments().length;
    }
}
