/*
 * Supplies a personnel section to a parent multi-adapter list. The section holds a header with a
 * timescope switch, one row per person with hours, project and sublocation rows that expand on
 * tap, and a graph of daily averages. allItems is the single row model, mixing the marker strings
 * header, none, space and graph with Person and PersonProjectDetails objects. Each view type is a
 * layout resource id, which onCreateViewHolder inflates directly. Clicks and timescope changes
 * edit allItems and report changed ranges to the parent, offset by the holder's adapter position,
 * so setParent must be called before any interaction.
 */
package com.minelix.bitacora.project.personnel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.reports.HeaderTimescopeViewHolder;
import com.minelix.bitacora.reports.MultiAdaptersRecyclerViewAdapter;
import com.minelix.bitacora.reports.PersonnelGraphViewHolder;
import com.minelix.bitacora.reports.ReportsFetcherHelper;
import com.minelix.bitacora.reports.ReportsItemViewHolder;
import com.minelix.bitacora.util.DayUtils;
import com.minelix.bitacora.util.DecimalLongConverter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PersonnelReportsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MultiAdaptersRecyclerViewAdapter.ChildAdapter {

    PersonnelFetcher personnelFetcher;
    MultiAdaptersRecyclerViewAdapter parent;
    /**
     * Holds the fetched totals; the same objects sit in allItems, which is where indexOf finds
     * them on click.
     */
    List<PersonnelFetcher.Person> personnel = new ArrayList<>();
    /**
     * Index 0 is always the header. A person row may be followed by its project rows, their
     * sublocation rows and a closing space row. A graph row, when present, is last.
     */
    List<Object> allItems = new ArrayList<>();
    /**
     * Read from the configuration and written back on change, so the chosen timescope persists.
     */
    int timescope = Bitacora.configuration.getReportPersonnelTimescope();
    /**
     * Built with 2 and always given values in hundredths of an hour.
     */
    DecimalLongConverter decimalLongConverter = new DecimalLongConverter(2);
    /**
     * Fetched once here and not reloaded when the timescope changes; it covers 31 days either side
     * of today.
     */
    LinkedHashMap<Integer, Integer> dailyAverages;

    public PersonnelReportsAdapter(ReportsFetcherHelper reportsFetcherHelper) {
        personnelFetcher = new PersonnelFetcher(reportsFetcherHelper);
        personnel = personnelFetcher.fetchPersonnel(timescope);
        dailyAverages = personnelFetcher.fetchDailyAverages();

        allItems.add("header");
        if (personnel.size() > 0) {
            allItems.addAll(personnel);
        } else {
            allItems.add("none");
        }


        // add graph if data is in range of the current month or the current week
        int currentMonthStart = DayUtils.getFirstDayOfCurrentMonth();
        int currentWeekStart = DayUtils.getFirstDayOfCurrentWeek();
        int currentMonthEnd = DayUtils.getLastDayOfCurrentMonth();
        int currentWeekEnd = DayUtils.getLastDayOfCurrentWeek();
        // Stops at the first day inside either range, so at most one graph row is added.
        for (Map.Entry<Integer, Integer> day : dailyAverages.entrySet()) {
            if ((day.getKey() >= currentMonthStart && day.getKey() <= currentMonthEnd)
                    || (day.getKey() >= currentWeekStart && day.getKey() <= currentWeekEnd)) {
                allItems.add("graph");
                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int layoutId) {

        // The view type is a layout id, so it can be inflated directly; empty_space falls through
        // to a plain holder.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent,false);
        if (layoutId == R.layout.report_item) {
            return new ReportsItemViewHolder(view);
        } else if (layoutId == R.layout.report_header_w_timescope) {
            return new HeaderTimescopeViewHolder(view);
        } else if (layoutId == R.layout.report_graph) {
            return new PersonnelGraphViewHolder(view);
        } else {
            return new RecyclerView.ViewHolder(view) {
            };
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header without checking allItems; none, person and detail rows share
        // the item layout.
        if (position == 0) {
            return R.layout.report_header_w_timescope;
        } else {
            Object item = allItems.get(position);
            if (item.equals("none")) {
                return R.layout.report_item;
            } else if (item.equals("space")) {
                return R.layout.empty_space;
            } else if (item.equals("graph")) {
                return R.layout.report_graph;
            } else {
                return R.layout.report_item;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (position == 0) {
            HeaderTimescopeViewHolder header = (HeaderTimescopeViewHolder) holder;
            adaptHeader(header);
        } else {
            Object item = allItems.get(position);
            if (item.equals("none")) {
                ReportsItemViewHolder noneHolder = (ReportsItemViewHolder) holder;
                noneHolder.reset();
                noneHolder.title.setText(R.string.none);
                noneHolder.quantity.setText("");
            } else if (item instanceof PersonnelFetcher.Person || item instanceof PersonnelFetcher.PersonProjectDetails) {
                ReportsItemViewHolder itemHolder = (ReportsItemViewHolder) holder;
                itemHolder.reset();

                if (item instanceof PersonnelFetcher.Person) {
                    PersonnelFetcher.Person person = (PersonnelFetcher.Person) item;
                    adaptPerson(person, itemHolder);
                } else {
                    PersonnelFetcher.PersonProjectDetails personDetails = (PersonnelFetcher.PersonProjectDetails) item;
                    adaptPersonProjectDetails(personDetails, itemHolder);
                }
            } else if (item.equals("graph")) {
                PersonnelGraphViewHolder graphViewHolder = (PersonnelGraphViewHolder) holder;
                // The graph is fed the daily averages held since construction.
                graphViewHolder.update(dailyAverages);
            }
        }
    }

    private void adaptHeader(HeaderTimescopeViewHolder holder) {

        holder.title.setText(R.string.reports_personnel_title);

        // Only the day and week choices are offered in this header.
        holder.day.setVisibility(View.VISIBLE);
        holder.week.setVisibility(View.VISIBLE);
        holder.month.setVisibility(View.GONE);
        holder.all.setVisibility(View.GONE);

        holder.setTimescope(timescope);
        holder.setListener(new HeaderTimescopeViewHolder.Listener() {
            @Override
            public void headerTimescopeSelected(int newTimescope) {

                timescope = newTimescope;
                Bitacora.configuration.setReportPersonnelTimescope(newTimescope);

                // The header's position in the parent list is the base offset for the
                // notifications below.
                int firstVisibleRowItem = holder.getAdapterPosition();

                // The graph, when shown, is always the last item, so checking the tail tells
                // whether to keep it.
                boolean didDisplayGraph = allItems.get(allItems.size() -1).equals("graph");

                int previousCount = allItems.size();
                personnel = personnelFetcher.fetchPersonnel(newTimescope);
                // Rebuilding drops any expanded project and sublocation rows.
                allItems.clear();
                allItems.add("header");
                if (personnel.size() > 0) {
                    allItems.addAll(personnel);
                } else {
                    allItems.add("none");
                }
                if (didDisplayGraph) {
                    allItems.add("graph");
                }
                int newCount = allItems.size();

                // The graph row moves with the count, so it is in the changed range. For example,
                // going from header, 3 persons and graph (5 items) to header, 2 persons and graph
                // (4 items) marks 4 rows changed and removes 1 at offset 4.
                parent.notifyItemRangeChanged(firstVisibleRowItem, Math.min(previousCount, newCount));
                if (newCount > previousCount) {
                    parent.notifyItemRangeInserted(firstVisibleRowItem + previousCount, newCount - previousCount);
                } else if (newCount < previousCount) {
                    parent.notifyItemRangeRemoved(firstVisibleRowItem + newCount, previousCount - newCount);
                }
            }
        });

    }

    private void adaptPerson(PersonnelFetcher.Person person, ReportsItemViewHolder holder) {
        holder.title.setText(person.name);
        // Converts minutes to hundredths of an hour: 90 minutes become 9000 / 60 = 150.
        long minutesWorked = person.minutesWorked * (long)100 / (long)60;
        holder.quantity.setText(decimalLongConverter.getString(minutesWorked));

        // Tapping the row toggles the person's project rows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSelectPerson(person, holder);
            }
        });
    }

    /**
     * Treats the person as expanded when the next item is a project row, and then removes project,
     * sublocation and space rows until another kind of row, such as the next person or the graph.
     * Otherwise it fetches the person's per-project totals for all projects, without sublocations,
     * and inserts them plus one space row. When there are no details, nothing changes.
     */
    private void didSelectPerson(PersonnelFetcher.Person person, ReportsItemViewHolder holder) {
        // Found by identity, since Person does not override equals, so the clicked object must
        // still be in allItems.
        int absotluteIndex = allItems.indexOf(person);
        // Position in the parent list, used for notifications, while absotluteIndex is used to
        // edit allItems.
        int visibleIndex = holder.getAdapterPosition();
        int removedRows;

        if (allItems.size() > absotluteIndex + 1 && allItems.get(absotluteIndex + 1) instanceof PersonnelFetcher.PersonProjectDetails) {
            removedRows = 0;
            while(allItems.size() > absotluteIndex + 1
                    && (allItems.get(absotluteIndex + 1) instanceof PersonnelFetcher.PersonProjectDetails
                        || allItems.get(absotluteIndex + 1).equals("space"))) {

                removedRows += 1;
                allItems.remove(absotluteIndex + 1);

            }
            parent.notifyItemRangeRemoved(visibleIndex + 1, removedRows);
        } else {
            List<PersonnelFetcher.PersonProjectDetails> allApDetails = personnelFetcher.fetchPersonProjectDetails(person.name, timescope, false, null);
            if (allApDetails.size() > 0) {
                allItems.addAll(absotluteIndex + 1, allApDetails);
                allItems.add(absotluteIndex + 1 + allApDetails.size(), "space");
                // The inserted count includes the space row.
                parent.notifyItemRangeInserted(visibleIndex + 1, allApDetails.size() + 1);
            }
        }
    }

    /**
     * Project rows are indented 20dp and clickable; sublocation rows are indented 40dp and get no
     * listener.
     */
    private void adaptPersonProjectDetails(PersonnelFetcher.PersonProjectDetails personProjectDetails, ReportsItemViewHolder holder) {
        // Applies the same minutes-to-hundredths conversion, in int arithmetic.
        holder.quantity.setText(decimalLongConverter.getString(personProjectDetails.minutesWorked * 100 / 60));
        holder.divider.setVisibility(View.INVISIBLE);

        int marginStartPixel = (int)(20 * holder.itemView.getContext().getResources().getDisplayMetrics().density);
        if (personProjectDetails.sublocation != null) {
            holder.title.setText(personProjectDetails.sublocation);
            holder.title.setPadding(marginStartPixel * 2,0,0,0);
        } else {
            holder.title.setText(personProjectDetails.projectName);
            holder.title.setPadding(marginStartPixel,0,0,0);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    didSelectPersonProjectDetails(personProjectDetails, holder);
                }
            });
        }
    }

    /**
     * Toggles sublocation rows under one project row. They count as open when the next item has a
     * sublocation, and as closed when the next item is the space row or another project row, or
     * when there is no next item.
     */
    private void didSelectPersonProjectDetails(PersonnelFetcher.PersonProjectDetails personProjectDetails, ReportsItemViewHolder holder) {
        int absotluteIndex = allItems.indexOf(personProjectDetails);
        int visibleIndex = holder.getAdapterPosition();

        boolean itemIsBeforeSublocations = true;
        if (allItems.size() > absotluteIndex + 1) {
            Object nextItem = allItems.get(absotluteIndex + 1);
            itemIsBeforeSublocations = nextItem.equals("space") ;
            // A project row directly after this one also means no sublocations are open.
            if ((nextItem instanceof PersonnelFetcher.PersonProjectDetails)
                    && ((PersonnelFetcher.PersonProjectDetails) nextItem).sublocation == null) {
                itemIsBeforeSublocations = true;
            }
        }

        if (!itemIsBeforeSublocations) {
            int removedRows = 0;
            // Removes only consecutive sublocation rows, leaving the next project row or space row
            // in place.
            while(allItems.size() > absotluteIndex + 1
                    && allItems.get(absotluteIndex + 1) instanceof PersonnelFetcher.PersonProjectDetails
                    && ((PersonnelFetcher.PersonProjectDetails)allItems.get(absotluteIndex + 1)).sublocation != null) {
                removedRows += 1;
                allItems.remove(absotluteIndex + 1);
            }
            parent.notifyItemRangeRemoved(visibleIndex + 1, removedRows);
        } else {
            List<Project> projectList = new ArrayList<>();
            // Looks the project up by its display name so the fetch is limited to that project;
            // personProjectDetails.name is the person's name.
            projectList.add(Bitacora.projectsHolder.getProjectWithName(personProjectDetails.projectName));

            List<PersonnelFetcher.PersonProjectDetails> allSublocatons = personnelFetcher.fetchPersonProjectDetails(personProjectDetails.name, timescope, true, projectList);
            if (allSublocatons.size() > 0) {
                allItems.addAll(absotluteIndex + 1, allSublocatons);
                parent.notifyItemRangeInserted(visibleIndex + 1, allSublocatons.size());
            }
        }
    }

    @Override
    public int getItemCount() {
        return Math.max(2,allItems.size()); // should display at least 2 items: header + none
    }

    @Override
    public void setParent(MultiAdaptersRecyclerViewAdapter parent) {
        // Must be set before clicks or timescope changes, because those notify only the parent.
        this.parent = parent;
    }
}
