// Stand-in for the platform's EntityMetadataCache: the stand-in keeps no metadata beyond the name.
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name);
    }
}
