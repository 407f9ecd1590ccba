/*
 * Stores the resources of episodes by id, and their materials by id in a table of their own. The
 * read flag of a resource, and the download state (media status and local path) of a material, are
 * the app's own: a copy from the server keeps them when it has none.
 */
package com.talsadex.patient.Repository;

import android.content.Context;

import com.talsadex.patient.Model.IHHAPI_Resource;
import com.talsadex.patient.Model.IHHAPI_ResourceMaterial;
import com.talsadex.patient.Repository.Common.SQLiteImplementation;

public class ResourceRepository {

    public static boolean saveResource(Context context, IHHAPI_Resource resource) {
        return resource != null && SQLiteImplementation.getSharedInstance(context)
                .save(SQLiteImplementation.TABLE_RESOURCE, resource.getId(), null, false, null, resource, "read");
    }

    public static boolean saveResourceMaterial(Context context, IHHAPI_ResourceMaterial resourceMaterial) {
        return resourceMaterial != null && SQLiteImplementation.getSharedInstance(context).save(
                SQLiteImplementation.TABLE_RESOURCE_MATERIAL, resourceMaterial.getId(), null, false, null,
                resourceMaterial, "mediaStatus", "mediaLocalPath");
    }

    /**
     * The stored resource of the given id with its stored material, or null.
     */
    public static IHHAPI_Resource getResourceById(Context context, String resourceId) {
        SQLiteImplementation database = SQLiteImplementation.getSharedInstance(context);
        IHHAPI_Resource resource = database.get(SQLiteImplementation.TABLE_RESOURCE, resourceId, IHHAPI_Resource.class);
        if (resource != null && resource.getResourceMaterial() != null) {
            IHHAPI_ResourceMaterial material = database.get(SQLiteImplementation.TABLE_RESOURCE_MATERIAL,
                    resource.getResourceMaterial().getId(), IHHAPI_ResourceMaterial.class);
            if (material != null) {
                resource.setResourceMaterial(material);
            }
        }
        return resource;
    }

    public static void clearTable(Context context) {
        SQLiteImplementation database = SQLiteImplementation.getSharedInstance(context);
        database.clearTable(SQLiteImplementation.TABLE_RESOURCE);
        database.clearTable(SQLiteImplementation.TABLE_RESOURCE_MATERIAL);
    }
}
