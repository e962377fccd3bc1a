// Stand-in for the shared tax library's kind of result enums (this stand-in's own common type of
// them): a message with {0}, {1} ... to fill, and the status it is reported under.
package kd.sit.sitbp.common.api;

public interface ResultEnum {

    String loadKDString(Object... args);

    int getStatus();
}
