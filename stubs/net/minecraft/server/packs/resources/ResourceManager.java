// Stand-in for Minecraft's ResourceManager: resources looked up by id from the classpath.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /**
     * Looks on the classpath, trying assets/ then data/, instead of in packs.
     */
    ResourceManager EMPTY = new ResourceManager() {};
    default Optional<Resource> getResource(ResourceLocation id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        String dataPath = "data/" + id.getNamespace() + "/" + id.getPath();
        ClassLoader cl = ResourceManager.class.getClassLoader();
        String found = cl.getResource(path) != null ? path : cl.getResource(dataPath) != null ? dataPath : null;
        if (found == null) return Optional.empty();
        String f = found;
        return Optional.of(new Resource(() -> { InputStream in = cl.getResourceAsStream(f); if (in == null) throw new FileNotFoundException(f); return in; }));
    }
    default Resource getResourceOrThrow(ResourceLocation id) throws FileNotFoundException { return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())); }
    default BufferedReader openAsReader(ResourceLocation id) throws IOException { return getResourceOrThrow(id).openAsReader(); }
    default InputStream open(ResourceLocation id) throws IOException { return getResourceOrThrow(id).open(); }
    /**
     * This always gives an empty map here, unlike Minecraft, which lists the matching resources
     * from its packs.
     */
    default Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter) { return new TreeMap<>(); }
}
