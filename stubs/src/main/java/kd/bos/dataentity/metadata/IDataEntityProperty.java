// Stand-in for the platform's property contract.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
