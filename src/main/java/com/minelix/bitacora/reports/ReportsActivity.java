/*
 * Shows the reports screen: the current organization's name above a single list. The list stacks
 * the inventory, log total and personnel report adapters through MultiAdaptersRecyclerViewAdapter,
 * and all three share one ReportsFetcherHelper. The screen logs a view event to Firebase Analytics
 * on each resume. On every scroll step, and when scrolling stops, it fades a separator view in or
 * out according to how far the first row has scrolled.
 */
package com.minelix.bitacora.reports;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.menu.MenuItemActivity;
import com.minelix.bitacora.organization.Organization;
import com.minelix.bitacora.organization.OrgsTable;
import com.minelix.bitacora.project.inventory.InventoryReportsAdapter;
import com.minelix.bitacora.project.personnel.PersonnelReportsAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ReportsActivity extends MenuItemActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    ReportsFetcherHelper reportsFetcherHelper = new ReportsFetcherHelper();

    RecyclerView recyclerView;

    View recyclerViewSeparator;

    @Override
    protected int getLayout() {
        return R.layout.activity_reports;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView organizationName = (TextView) findViewById(R.id.report_organization_name);
        // If no organization is found for the configured id, the name view keeps whatever the
        // layout gives it.
        Organization organization = new OrgsTable().getOrganization(Bitacora.configuration.getOrganizationId());
        if (organization != null) {
            organizationName.setText(organization.getName(this));
        }

        setupRecyclerView();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        this.recyclerViewSeparator = findViewById(R.id.report_recyclerview_separator);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Reports");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.reports_view);
    }

    @Override
    protected String getSubTitleText() {
        return getString(R.string.sub_title_reports);
    }

    private void setupRecyclerView() {

        // The order here is the order of the sections in the list, because the combined adapter
        // places each child's rows after the previous child's rows.
        RecyclerView.Adapter<RecyclerView.ViewHolder>[] adapters = new RecyclerView.Adapter[] {
                new InventoryReportsAdapter(reportsFetcherHelper),
                new LogTotalAdapter(reportsFetcherHelper),
                new PersonnelReportsAdapter(reportsFetcherHelper)
        };

        recyclerView = findViewById(R.id.reports_recyclerview);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new MultiAdaptersRecyclerViewAdapter(adapters));

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();

        // Change animations are turned off, so rows refreshed through notifyItemRangeChanged, such
        // as the log totals after a timescope choice, are rebound in place without a cross-fade.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    checkSeparatorVisibility();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                checkSeparatorVisibility();
            }
        });
    }

    /*
     * When the first view is not header, show the separator. When the header comes into view, gradually hide the separator
     */
    private void checkSeparatorVisibility() {

        // Alpha stays 0 when the list has no children.
        int viewCount = recyclerView.getChildCount();

        float alpha = 0.f;

        if (viewCount > 0) {
            View view = recyclerView.getChildAt(0);

            // getChildAdapterPosition returns -1 for a view that has no position, so that case is
            // treated like the first row.
            if (recyclerView.getChildAdapterPosition(view) <= 0) {
                // The first row's top edge goes negative as it scrolls up. Negating it and
                // dividing by density gives the dp scrolled past the top; for example, a top of
                // -93 px at density 3 gives 31 dp.
                int top = (int) (-view.getTop() / getResources().getDisplayMetrics().density);

                if (top < 27) {
                    alpha = 0.f;
                }
                else if (top <= 35) {
                    // Between 27 and 35 dp the separator fades in linearly; for example, 31 dp
                    // gives (31 - 27) / 8 = 0.5.
                    alpha = (top - 27) * 1.f / 8;
                }
                else {
                    alpha = 1.f;
                }
            }
            else {
                // Any later row at the top means the header is out of view, so the separator is
                // fully shown.
                alpha = 1.f;
            }
        }

        // Alpha is written only when it changes, since this runs on every scroll step.
        if (recyclerViewSeparator.getAlpha() != alpha) {
            recyclerViewSeparator.setAlpha(alpha);
        }
    }
}
