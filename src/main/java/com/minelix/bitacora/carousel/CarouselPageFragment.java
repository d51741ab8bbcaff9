/*
 * Shows one carousel page: newInstance packs a title, a description and a drawable id into the
 * arguments bundle, and onCreateView reads them back into the page layout. The arguments must be
 * set through newInstance for the views to be filled.
 */
package com.minelix.bitacora.carousel;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.minelix.bitacora.R;

public class CarouselPageFragment extends Fragment {

    Typeface type;

    public static CarouselPageFragment newInstance(String carouselTitle, String carouselDescription, int resource_id) {
        Bundle args = new Bundle();
        args.putString("TITLE", carouselTitle);
        args.putInt("ICON_RES_ID", resource_id);
        args.putString("DESCRIPTION", carouselDescription);

        CarouselPageFragment carouselPageFragment = new CarouselPageFragment();
        carouselPageFragment.setArguments(args);

        return carouselPageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        View v = inflater.inflate(R.layout.fragment_carousel_page, container, false);

        // With no arguments, the inflated layout is returned with its views left as laid out.
        if (bundle != null)
        {
            TextView carouselTitle = v.findViewById(R.id.carouselPageTitle);
            TextView carouselDescription = v.findViewById(R.id.carouselPageDescription);
            ImageView carouselIcon = v.findViewById(R.id.carouselPageImage);

            type = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Regular.ttf");

            // Missing text keys fall back to empty strings, while a missing icon key reads as 0.
            carouselTitle.setText(bundle.getString("TITLE", ""));
            carouselDescription.setText(bundle.getString("DESCRIPTION", ""));
            carouselIcon.setImageResource(bundle.getInt("ICON_RES_ID"));

        }

        return v;
    }
}
