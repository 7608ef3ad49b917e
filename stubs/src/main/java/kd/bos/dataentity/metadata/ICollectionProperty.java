// Stand-in for the host platform's collection property (an entry entity of a form).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
}
