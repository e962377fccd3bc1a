// Stand-in for the platform's property contract.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    /** The caption; the property's name when the metadata gives none. */
    LocaleString getDisplayName();
}
