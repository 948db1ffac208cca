// Stand-in for the platform's IDataEntityType: the type of a record, known by its entity name.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
