package com.minelix.bitacora.organization;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.sync.SyncService;
import com.minelix.bitacora.user.User;
import com.minelix.bitacora.user.UserTable;

import java.util.List;

/**
 * The session user's organizations, inactive ones included, followed by one row for creating a
 * new organization.
 */
public class OrgsAdapter extends RecyclerView.Adapter<OrgsAdapter.ViewHolder> {

    List<Organization> organizations;
    User user;
    Context context;
    /**
     * Set while the new-organization row is being edited. Organization rows are dimmed then.
     */
    boolean isHighlightingNewItem;

    public OrgsAdapter() {
        long userId = Bitacora.session.getUserId();
        user = new UserTable().getUser(userId);
        organizations = new OrgsTable().getUserOrganizations(userId, true);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        context = recyclerView.getContext();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int layoutId) {
        // The view type is the row's layout id.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        ViewHolder holder = layoutId == R.layout.org_list_item_new
                ? new NewOrgViewHolder(view)
                : new OrgViewHolder(view);
        holder.adapter = this;
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return position < organizations.size() ? R.layout.org_list_item : R.layout.org_list_item_new;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (holder instanceof OrgViewHolder) {
            OrgViewHolder orgViewHolder = (OrgViewHolder) holder;
            orgViewHolder.setUser(user);
            orgViewHolder.setOrganization(organizations.get(position));
        } else {
            ((NewOrgViewHolder) holder).bind();
        }
    }

    @Override
    public int getItemCount() {
        return organizations.size() + 1;
    }

    /**
     * Makes the organization the configured one, which reloads its projects, and syncs for it.
     */
    public void makeOrgActive(Organization organization) {
        Bitacora.configuration.setOrganizationId(organization.getRemoteId());
        notifyItemRangeChanged(0, organizations.size());
        SyncService.run(context);
    }

    public void notifyOrgChanged(Organization organization) {
        notifyItemChanged(organizations.indexOf(organization));
    }

    /**
     * Adds the organization as the last one and rebinds the new-organization row after it.
     */
    public void insertOrg(Organization organization) {
        organizations.add(organization);
        notifyItemInserted(organizations.size() - 1);
        notifyItemChanged(organizations.size());
    }

    public void highlightNewOrgItem(boolean highlight) {
        // Only a change rebinds, since the new-organization row also calls this while it is bound.
        if (isHighlightingNewItem != highlight) {
            isHighlightingNewItem = highlight;
            notifyItemRangeChanged(0, organizations.size());
        }
    }

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {

        OrgsAdapter adapter;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
