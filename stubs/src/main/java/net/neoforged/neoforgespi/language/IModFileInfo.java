// Stand-in for FML's mod file description: the mods one jar declares.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

import java.util.List;

public interface IModFileInfo {
    List<IModInfo> getMods();

    /**
     * The stand-in's mods live on the class path, where callers look first; their files are looked
     * up under the mods folder, which holds no mod jars here.
     */
    default IModFile getFile() {
        return parts -> net.neoforged.fml.loading.FMLPaths.MODSDIR.get().resolve(String.join("/", parts));
    }
}
