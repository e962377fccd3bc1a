// Stand-in for the shared tax library's watchdog service contract.
package kd.sit.sitbp.common.api;

public interface WatchDogService {

    /** Watches the rows of the entity by the flag stored in the field. */
    void registerWatchObject(String entityNumber, String watchFieldName);

    /** The flag of this live process, stored in watched rows. */
    long flag();
}
