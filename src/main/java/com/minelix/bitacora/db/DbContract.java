/*
 * Collects the column names of the app's SQLite tables as string constants grouped by table, and
 * builds the list of table definitions that the database helper is given. The groups that
 * implement BaseColumns also inherit its _ID constant, "_id", which DbHelper's upgrade SQL uses as
 * the project entry key. ProjectEntryProject and OpenEntry do not implement it and so have no _ID.
 * Worklog, Personnel, Inventory and Progress extend ProjectEntryExtension and inherit its project
 * and sublocation column names. getTables returns the four extension tables first and then the
 * others.
 */
package com.minelix.bitacora.db;

import android.provider.BaseColumns;

import com.minelix.bitacora.access.AccessTable;
import com.minelix.bitacora.organization.OrgsTable;
import com.minelix.bitacora.project.ProjectTable;
import com.minelix.bitacora.project.entry.attachment.AttachmentTable;
import com.minelix.bitacora.project.entry.db.ProjectEntryExtensionTable;
import com.minelix.bitacora.project.entry.db.ProjectEntryProjectTable;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;
import com.minelix.bitacora.project.entry.open.OpenEntryTable;
import com.minelix.bitacora.project.entry.tag.TagTable;
import com.minelix.bitacora.project.inventory.InventorylogTable;
import com.minelix.bitacora.project.personnel.PersonnellogTable;
import com.minelix.bitacora.project.progress.ProgresslogTable;
import com.minelix.bitacora.project.worklog.WorklogTable;
import com.minelix.bitacora.user.UserTable;

import java.util.ArrayList;
import java.util.List;

public class DbContract {

    /**
     * User columns. DbHelper's version 5 upgrade adds default_locale to the users table as TEXT,
     * so databases created before that version get this column only through that step.
     */
    public static abstract class User implements BaseColumns {
        public static final String COLUMN_NAME= "name";
        public static final String COLUMN_EMAIL= "email";
        public static final String COLUMN_PASSWORD_DIGEST = "password_digest";
        public static final String COLUMN_REMOTE_ID = "remote_id";
        public static final String COLUMN_SUBSCRIPTION_STATUS = "subscription_status";
        public static final String COLUMN_EMAIL_CONFIRMED = "email_confirmed";
        public static final String COLUMN_DEFAULT_LOCALE = "default_locale";
    }

    /**
     * Organization columns. The constant COLUMN_OWNER_ID maps to "owner_user_id" rather than
     * "owner_id", so queries should use the constant and not a name built from it.
     * GcmListenerService compares each organization's remote id with the number in a push
     * message's sender.
     */
    public static abstract class Organization implements BaseColumns {
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_REMOTE_ID = "remote_id";
        public static final String COLUMN_S3_TOKEN = "s3_token";
        public static final String COLUMN_OWNER_ID = "owner_user_id";
        public static final String COLUMN_OWNER_NAME = "owner_user_name";
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_IS_ACTIVE_FOR_USER = "is_active_for_user";
        public static final String COLUMN_PRO_STATUS = "pro_status";
    }

    /**
     * Access rows pair a resource_type and resource_id with a user_id and a permission value.
     * DbHelper's version 3 upgrade matches resource_type against the text 'Project', so this
     * column holds type names as text.
     */
    public static abstract class Access implements BaseColumns {
        public static final String COLUMN_RESOURCE_TYPE = "resource_type";
        public static final String COLUMN_RESOURCE_ID = "resource_id";
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_PERMISSION = "permission";
    }

    /**
     * Project columns, tied to an organization through organization_id.
     */
    public static abstract class Project implements BaseColumns {
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_ORGANIZATION_ID = "organization_id";
        public static final String COLUMN_REMOTE_ID = "remote_id";
        public static final String COLUMN_LAST_ENTRY_UPDATED_AT = "last_entry_updated_at";
    }

    /**
     * Project entry columns for the project_entries table. loc_longitude and loc_latitude were
     * added as TEXT by DbHelper's version 2 upgrade. GcmListenerService looks entries up by the
     * literal column name "remote_id", which must stay equal to COLUMN_REMOTE_ID.
     */
    public static abstract class ProjectEntry implements BaseColumns {
        public static final String COLUMN_ASSIGNEE_ID = "assignee_id";
        public static final String COLUMN_ASSIGNEE_NAME = "assignee_name";
        public static final String COLUMN_AUTHOR_ID = "author_id";
        public static final String COLUMN_COMMENTS = "comments";
        public static final String COLUMN_DAY = "day";
        public static final String COLUMN_EXTENSION_ID = "extension_id";
        public static final String COLUMN_EXTENSION_TYPE = "extension_type";
        public static final String COLUMN_REMOTE_ID = "remote_id";
        public static final String COLUMN_REQUEST_DELETE = "request_delete";
        public static final String COLUMN_REQUEST_UPDATE_TO_SERVER = "request_update_to_server";
        public static final String COLUMN_UPDATE_FAILED = "update_failed";
        public static final String COLUMN_CREATED_AT = "created_at";
        public static final String COLUMN_UPDATED_AT = "updated_at";
        public static final String COLUMN_LAST_EDIT_AUTHOR_ID = "last_edit_author_id";
        public static final String COLUMN_LOC_LONGITUDE = "loc_longitude";
        public static final String COLUMN_LOC_LATITUDE = "loc_latitude";
    }

    /**
     * Rows in project_entry_projects link a project entry to a project. DbHelper's version 4
     * upgrade deletes every project entry whose _id does not appear in project_entry_id here, so
     * an entry without a link row would be lost by that step.
     */
    public static abstract class ProjectEntryProject {
        public static final String COLUMN_PROJECT_ENTRY_ID = "project_entry_id";
        public static final String COLUMN_PROJECT_ID = "project_id";
    }

    /**
     * Shared base for the extension column groups. Static constants are inherited, so
     * Worklog.COLUMN_PROJECT_ID and Inventory.COLUMN_SUBLOCATION resolve to the names declared
     * here.
     */
    public static abstract class ProjectEntryExtension implements BaseColumns {
        public static final String COLUMN_PROJECT_ID = "project_id";
        public static final String COLUMN_SUBLOCATION = "sublocation";
    }

    /**
     * Worklog adds its own columns to the inherited _id, project_id and sublocation. Several
     * names, such as payment_status and quantity, repeat across sibling groups because each group
     * belongs to a separate table.
     */
    public static abstract class Worklog extends ProjectEntryExtension {
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_QUANTITY = "quantity";
        public static final String COLUMN_PROVIDER = "provider";
        public static final String COLUMN_PRICE_IS_UNIT = "price_is_unit";
        public static final String COLUMN_COST_PRICE = "cost_price";
        public static final String COLUMN_SALE_PRICE = "sale_price";
        public static final String COLUMN_PAYMENT_STATUS = "payment_status";
    }

    public static abstract class Personnel extends ProjectEntryExtension {
        public static final String COLUMN_ENTRANCE = "entrance";
        public static final String COLUMN_EXIT = "exit";
        public static final String COLUMN_MINUTES = "minutes";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_SALARY = "salary";
        public static final String COLUMN_PAYMENT_STATUS = "payment_status";
    }

    /**
     * Inventory keeps a source project and source sublocation next to the inherited project_id and
     * sublocation.
     */
    public static abstract class Inventory extends ProjectEntryExtension {
        public static final String COLUMN_ITEM_NAME = "item_name";
        public static final String COLUMN_QUANTITY = "quantity";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_REASON = "reason";
        public static final String COLUMN_SOURCE_PROJECT_ID = "source_project_id";
        public static final String COLUMN_SOURCE_SUBLOCATION = "source_sublocation";
        public static final String COLUMN_PROVIDER = "provider";
        public static final String COLUMN_PRICE_IS_UNIT = "price_is_unit";
        public static final String COLUMN_COST_PRICE = "cost_price";
        public static final String COLUMN_SALE_PRICE = "sale_price";
        public static final String COLUMN_PAYMENT_STATUS = "payment_status";
    }

    /**
     * Progress is the only extension group that also carries a project_entry_id column.
     */
    public static abstract class Progress extends ProjectEntryExtension {
        public static final String COLUMN_PROGRESS = "progress";
        public static final String COLUMN_PROGRESS_DELTA = "progress_delta";
        public static final String COLUMN_PROJECT_ENTRY_ID = "project_entry_id";
    }

    /**
     * Attachment rows belong to a project entry through project_entry_id, and they keep both a
     * local URI and an S3 key together with upload and download flags.
     */
    public static abstract class Attachment implements BaseColumns {
        public static final String COLUMN_PROJECT_ENTRY_ID = "project_entry_id";
        public static final String COLUMN_COMMENTS = "comments";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_LOCAL_URI = "local_uri";
        public static final String COLUMN_S3_KEY = "s3_key";
        public static final String COLUMN_UPLOAD_DONE = "upload_done";
        public static final String COLUMN_DOWNLOAD_DONE = "download_done";
        public static final String COLUMN_S3_TRANSFER_ID = "s3_transfer_id";
        public static final String COLUMN_DOODLE = "doodle";
    }

    public static abstract class Tag implements BaseColumns {
        public static final String COLUMN_REMOTE_ID = "remote_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_PROJECT_ENTRY_ID = "project_entry_id";
    }

    /**
     * OpenEntry columns are keyed by project_entry_id and have no _ID of their own.
     */
    public static abstract class OpenEntry {
        public static final String COLUMN_PROJECT_ENTRY_ID = "project_entry_id";
        public static final String COLUMN_PROGRESSIVE = "progressive";
        public static final String COLUMN_PROGRESS = "progress";
        public static final String COLUMN_END_DAY = "end_day";
   }

    /**
     * Builds a fresh list on each call. When DbHelper receives this list, onCreate runs each
     * table's create statement in this order, so the extension tables are created first.
     */
    public static List<DbHelper.Table> getTables() {
        List<DbHelper.Table> tables = new ArrayList<>();
        tables.addAll(getProjectEntryExtensionTables());
        tables.add(new UserTable());
        tables.add(new OrgsTable());
        tables.add(new AccessTable());
        tables.add(new ProjectTable());
        tables.add(new ProjectEntryTable());
        tables.add(new ProjectEntryProjectTable());
        tables.add(new AttachmentTable());
        tables.add(new TagTable());
        tables.add(new OpenEntryTable());
        return tables;
    }

    /**
     * Returns new instances of the four extension tables. getTables also uses this method, so a
     * table added here is created together with the rest.
     */
    public static List<ProjectEntryExtensionTable> getProjectEntryExtensionTables() {
        List<ProjectEntryExtensionTable> tables = new ArrayList<>();
        tables.add(new WorklogTable());
        tables.add(new PersonnellogTable());
        tables.add(new InventorylogTable());
        tables.add(new ProgresslogTable());
        return tables;
    }

}
