package kd.sit.itc.business.taxfile.imports.plugin;

/**
 * 个税引入插件
 */
public interface ITaxImportPlugin {
}
