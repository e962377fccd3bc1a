// Stand-in for the shared tax library's service of one kind of tax file information.
package kd.sit.sitbp.common.api;

public interface TaxFileInfoService {
}
