/*
 * Shows a five-page intro carousel in a ViewPager with a dot indicator, plus a button that either
 * advances one page or, on the last page, ends the intro. Ending writes true under the
 * carouselShown preference, starts WelcomeActivity and finishes the host activity. Reaching the
 * last page switches the button label and logs an end event to Firebase Analytics and to the
 * Facebook app events logger. A support link opens a chat URL with a preset message.
 */
package com.minelix.bitacora.carousel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.minelix.bitacora.MainActivity;
import com.minelix.bitacora.R;
import com.minelix.bitacora.WelcomeActivity;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.matthewtamlin.sliding_intro_screen_library.DotIndicator;

import java.util.ArrayList;

public class CarouselDialogFragment extends Fragment{

    final String welcomeScreenShownPref = "carouselShown";

    Typeface type;

    ArrayList<Fragment> fragments;
    ViewPager pager;

    private FirebaseAnalytics mFirebaseAnalytics;
    private Context context;
    private AppEventsLogger logger;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shared action bar is flattened and hidden only when it exists, so the carousel fills
        // the screen.
        if(MainActivity.actionBar != null)
        {
            MainActivity.actionBar.setElevation(0f);
            MainActivity.actionBar.hide();
        }
        context = getActivity();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        View v = inflater.inflate(R.layout.fragment_carousel_dialog, container, false);
        // Loaded from assets on each view creation and applied only to the next button.
        type = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Medium.ttf");

        fragments = new ArrayList<>();
        fragments.add(CarouselPageFragment.newInstance(getString(R.string.tutorial_c_sync), getString(R.string.tutorial_c_sync_info), R.drawable.ic_app_web_sync));
        fragments.add(CarouselPageFragment.newInstance(getString(R.string.tutorial_c_internet), getString(R.string.tutorial_c_internet_info), R.drawable.ic_no_internet_gps));
        fragments.add(CarouselPageFragment.newInstance(getString(R.string.tutorial_c_reports), getString(R.string.tutorial_c_reports_info), R.drawable.ic_pdf_report));
        fragments.add(CarouselPageFragment.newInstance(getString(R.string.tutorial_c_team), getString(R.string.tutorial_c_team_info), R.drawable.ic_team2));
        fragments.add(CarouselPageFragment.newInstance(getString(R.string.tutorial_c_dashboard), getString(R.string.tutorial_c_dashboard_info), R.drawable.ic_dashboard));

        // Uses the child fragment manager because the pages are nested inside this fragment.
        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getChildFragmentManager(), fragments);

        pager = (ViewPager) v.findViewById(R.id.carouselViewPager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);

        final Button carouselNextButton = (Button) v.findViewById(R.id.carouselNextButton);
        carouselNextButton.setTypeface(type);

        final DotIndicator indicator = (DotIndicator) v.findViewById(R.id.carouselViewPagerIndicator);
        indicator.setNumberOfItems(fragments.size());
        // The dot count and starting dot come from the page list and the pager, so they stay in
        // step if pages are added.
        indicator.setSelectedItem(pager.getCurrentItem(), false);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                indicator.setSelectedItem(position, true);

                // With five pages, positions 0 to 3 show the next label and position 4 shows the
                // final label; the end events fire each time position 4 is selected, including
                // after swiping back and forth.
                if(pager.getCurrentItem()<fragments.size()-1){
                    carouselNextButton.setText(R.string.next);
                } else {
                    carouselNextButton.setText(R.string.got_it2);
                    mFirebaseAnalytics.logEvent("CAROUSEL_END", null);
                    fbEventEndCarousel();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        carouselNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below the last position the button moves one page forward; on the last page it
                // saves the preference before leaving, and apply writes it in the background even
                // though the activity finishes right after.
                if(pager.getCurrentItem()<fragments.size()-1){
                    pager.setCurrentItem(pager.getCurrentItem()+1);
                } else {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(welcomeScreenShownPref, true);
                    editor.apply();
                    startActivity(new Intent(getContext(), WelcomeActivity.class));
                    // Finishing the host activity takes it off the back stack, so going back from
                    // WelcomeActivity does not return to the carousel.
                    getActivity().finish();
                }
            }
        });

        v.findViewById(R.id.carouselSupportLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send_whatsapp(view);
            }
        });

        return v;
    }
    private void fbEventEndCarousel() {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent("End Carousel");
    }

    public void send_whatsapp(View view)
    {
        // Any failure to build or start the intent, such as no app able to open the URL, is caught
        // and only printed, so the tap does nothing visible.
        try {

            String text = getString(R.string.whastapp_support_msg03);

            Intent sendIntent =new Intent("android.intent.action.VIEW");
            sendIntent.setData(Uri.parse("http://api.whatsapp.com/send?phone=15550100123"+"&text="+text));

            startActivity(sendIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
