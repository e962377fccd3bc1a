// Stand-in for the shared tax library's extra work that a save runs inside its transaction.
package kd.sit.sitbp.common.api;

@FunctionalInterface
public interface CustomFunction {

    void apply();
}
