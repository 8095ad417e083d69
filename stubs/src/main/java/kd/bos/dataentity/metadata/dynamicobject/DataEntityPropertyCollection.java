// Stand-in for the Kingdee Cosmic platform: the properties of an entity, read from the project's metadata file.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {

    private static Map<String, Set<String>> definitions;
    private static final Map<String, String> tableEntries = new HashMap<>();

    private final Set<String> names;

    private DataEntityPropertyCollection(Set<String> names) {
        this.names = names;
    }

    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return names.stream().map(n -> (IDataEntityProperty) () -> n).iterator();
    }

    public boolean containsKey(String name) {
        return name != null && names.contains(name.toLowerCase());
    }

    /** The entry whose rows a SQL table holds (the file's "entrytables"), or null. */
    public static String tableEntry(String table) {
        of(null);
        return tableEntries.get(table.toLowerCase());
    }

    @SuppressWarnings("unchecked")
    static synchronized DataEntityPropertyCollection of(String entity) {
        if (definitions == null) {
            definitions = new HashMap<>();
            InputStream in = DataEntityPropertyCollection.class.getResourceAsStream("/bid-metadata.json");
            if (in != null) {
                Map<String, Object> read = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
                read.forEach((k, v) -> {
                    if ("entrytables".equals(k)) {
                        ((Map<String, String>) v).forEach((t, e) -> tableEntries.put(t.toLowerCase(), e.toLowerCase()));
                        return;
                    }
                    Set<String> set = new java.util.LinkedHashSet<>();
                    ((List<String>) v).forEach(p -> set.add(p.toLowerCase()));
                    definitions.put(k.toLowerCase(), set);
                });
            }
        }
        return new DataEntityPropertyCollection(definitions.getOrDefault(entity == null ? "" : entity.toLowerCase(), new HashSet<>()));
    }
}
