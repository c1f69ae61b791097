// Stand-in for FML's IModFile: a mod's jar, where its resources are looked up.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path findResource(String... pathName);
}
