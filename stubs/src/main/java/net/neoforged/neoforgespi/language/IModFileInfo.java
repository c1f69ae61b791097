// Stand-in for FML's mod file description: the mods one jar declares.
package net.neoforged.neoforgespi.language;

import java.util.List;

public interface IModFileInfo {
    List<IModInfo> getMods();
}
