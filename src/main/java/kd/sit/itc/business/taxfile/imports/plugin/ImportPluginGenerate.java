package kd.sit.itc.business.taxfile.imports.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 按主实体生成引入插件
 */
public class ImportPluginGenerate {

    /**
     * A new list of the import plugins of the entity; no plugin is registered for the entities
     * imported here, so the list is empty.
     */
    public static List<ITaxImportPlugin> generate(String mainEntityId) {
        return new ArrayList<>(0);
    }
}
