/*
 * Maps the no_admin_groups table, one row for each string primary key.
 */
package com.alrerel.android.persist.db.conversations;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "no_admin_groups")
public class NoAdminGroup {

    @DatabaseField(id = true)
    public String id;
}
