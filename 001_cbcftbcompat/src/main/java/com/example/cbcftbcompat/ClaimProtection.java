package com.example.cbcftbcompat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/**
 * The actual claim-protection decision.
 *
 * <p>FTB Chunks is bound to <b>lazily, via reflection</b>, at first use and
 * behind a try/catch. If the API is missing or has moved, binding fails soft
 * (cannons simply stop being blocked) instead of throwing on the block-edit
 * path.</p>
 */
public final class ClaimProtection {
    // --- bound reflection handles (only touched once we know FTBC is present) ---
    private static volatile boolean initialized = false;
    private static volatile boolean ftbAvailable = false;

    private static Method apiAccessor;      // FTBChunksAPI.api()
    private static Method isManagerLoaded;  // api.isManagerLoaded()
    private static Method getManager;       // api.getManager()
    private static Method getChunk;         // manager.getChunk(ChunkDimPos) -> ClaimedChunk|null
    private static Constructor<?> chunkDimPosCtor; // new ChunkDimPos(ResourceKey, ChunkPos)

    // explosion-permission lookup, bound lazily too; the "allow_explosions"
    // team property is discovered by reflection
    private static volatile Object allowExplosionsProperty;
    private static volatile boolean propertyLookupDone = false;

    private ClaimProtection() {}

    private static synchronized void init() {
        if (initialized) return;
        // Set before the try so a failed or idle bind is never retried; every later call returns
        // at once with ftbAvailable as left here.
        initialized = true;
        try {
            // Checking the mod list first keeps Class.forName from ever probing FTB Chunks classes
            // when the mod is absent.
            if (!ModList.get().isLoaded("ftbchunks")) {
                CbcFtbCompat.LOGGER.info("[CBC x FTB] FTB Chunks not detected; compat is idle.");
                return;
            }
            Class<?> apiClass = Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksAPI");
            apiAccessor = apiClass.getMethod("api");

            // Methods are looked up on the return type of api(), so they resolve against whatever
            // concrete API type FTB Chunks returns.
            Class<?> apiType = apiAccessor.getReturnType();
            isManagerLoaded = apiType.getMethod("isManagerLoaded");
            getManager = apiType.getMethod("getManager");

            Class<?> managerClass = Class.forName("dev.ftb.mods.ftbchunks.api.ClaimedChunkManager");
            Class<?> chunkDimPosClass = Class.forName("dev.ftb.mods.ftblibrary.math.ChunkDimPos");
            getChunk = managerClass.getMethod("getChunk", chunkDimPosClass);
            chunkDimPosCtor = chunkDimPosClass.getConstructor(ResourceKey.class, ChunkPos.class);

            // Set only after every handle resolved; a partial bind leaves this false and all
            // lookups return null.
            ftbAvailable = true;
            CbcFtbCompat.LOGGER.info("[CBC x FTB] Bound to FTB Chunks claim API.");
        } catch (Throwable t) {
            ftbAvailable = false;
            CbcFtbCompat.LOGGER.warn(
                    "[CBC x FTB] Could not bind the FTB Chunks API - claim protection disabled. "
                            + "Your FTB Chunks version may have moved the API.", t);
        }
    }

    /**
     * Returns the {@code ClaimedChunk} covering {@code pos}, or null if not
     * claimed / the API isn't bound. Reflection failures → null (fail-safe:
     * we simply don't know the chunk is claimed, so we don't block).
     */
    private static Object getClaimedChunk(Level level, BlockPos pos) {
        if (!initialized) init();
        if (!ftbAvailable) return null;
        try {
            Object api = apiAccessor.invoke(null);
            Object loaded = isManagerLoaded.invoke(api);
            // A non-Boolean or false answer means the manager is not ready, which is treated the
            // same as unclaimed.
            if (!(loaded instanceof Boolean) || !(Boolean) loaded) return null;
            Object manager = getManager.invoke(api);
            // ChunkPos takes block coordinates shifted right by 4, e.g. block x=17 gives chunk 1
            // and x=-1 gives chunk -1.
            Object cdp = chunkDimPosCtor.newInstance(level.dimension(), new ChunkPos(pos));
            return getChunk.invoke(manager, cdp);
        } catch (Throwable t) {
            return null;
        }
    }

    // package-name prefixes treated as "cannon damage" (cached + recomputed only
    // when the config string changes, to keep the hot path cheap)
    private static volatile String cachedRaw = null;
    private static volatile String[] cachedPrefixes = new String[0];

    private static String[] prefixes() {
        String raw = CompatConfig.CANNON_SOURCE_PACKAGES.get();
        if (!raw.equals(cachedRaw)) {
            // Trailing empty pieces are dropped by split; inner ones like ",a" keep an empty
            // entry, skipped in the stack check.
            String[] parts = raw.split(",");
            for (int i = 0; i < parts.length; i++) parts[i] = parts[i].trim();
            // Prefixes are written before the raw string, so a thread that sees the new raw string
            // also sees its prefixes.
            cachedPrefixes = parts;
            cachedRaw = raw;
        }
        return cachedPrefixes;
    }

    /**
     * True when a frame from one of the configured cannon packages is on the
     * current call stack (i.e. the edit is being IMPOSED by a cannon, not the
     * player or another mod).
     */
    public static boolean cannonInCallStack() {
        String[] pre = prefixes();
        if (pre.length == 0) return false;
        // The walk covers only the current thread's stack and stops at the first matching frame.
        return StackWalker.getInstance().walk(frames -> frames.anyMatch(f -> {
            String cn = f.getClassName();
            for (String p : pre) {
                // An empty prefix would match every class name, so it is ignored rather than
                // blocking all edits.
                if (!p.isEmpty() && cn.startsWith(p)) return true;
            }
            return false;
        }));
    }

    /**
     * Single decision point.
     *
     *  - not server-side                  -> false
     *  - compat disabled                  -> false
     *  - not a cannon on the stack        -> false
     *  - not inside a claim               -> false
     *  - respecting the team's explosion
     *    setting AND the team allows
     *    explosions ON                    -> false   (cannons damage as usual)
     *  - otherwise (inside claim, and
     *    explosions OFF or unknown)       -> true    (block the edit)
     */
    public static boolean shouldBlock(Level level, BlockPos pos) {
        // Any exception below lets the edit proceed, never blocks it.
        try {
            if (level == null || level.isClientSide()) return false; // server-side only
            if (!CompatConfig.ENABLED.get()) return false;
            // Checked before the claim lookup, so edits not made by a cannon never reach FTB
            // Chunks at all.
            if (!cannonInCallStack()) return false;

            Object claimedChunk = getClaimedChunk(level, pos);
            if (claimedChunk == null) return false; // wilderness - harmless

            // With the team setting ignored, every claimed chunk is protected and the property is
            // never looked up.
            if (!CompatConfig.RESPECT_ALLOW_EXPLOSIONS.get()) return true; // old hard block

            Boolean explosionsAllowed = readAllowExplosions(claimedChunk);
            // Allowed ON  -> let the cannon damage this chunk like normal.
            // Off OR unknown -> protect the claim (fail-safe default).
            if (Boolean.TRUE.equals(explosionsAllowed)) return false;
            return true;
        } catch (Throwable t) {
            // Never let compat code take the server down / corrupt the world.
            return false;
        }
    }

    /**
     * Reads the team's "allow explosions" flag via reflection, trying (in order)
     * the team object from the chunk data, the chunk data itself and then the
     * claimed chunk. Any failure returns null so the caller fails safe (treat
     * as disabled).
     */
    private static Boolean readAllowExplosions(Object claimedChunk) {
        try {
            Object property = findAllowExplosionsProperty();
            if (property == null) return null;

            Object teamData = invokeNoArg(claimedChunk, "getTeamData");
            // Falls back to a field named teamData when no getTeamData accessor exists.
            if (teamData == null) teamData = readField(claimedChunk, "teamData");

            Object team = teamData == null ? null : invokeNoArg(teamData, "getTeam");

            // Probe each candidate for a boolean property value.
            Object[] probes = { team, teamData, claimedChunk };
            // Order matters: the first probe that yields a Boolean decides, so the team's value
            // wins over chunk-level values.
            for (Object probe : probes) {
                if (probe == null) continue;
                Object value = invokeOneArg(probe, "getProperty", property);
                if (value instanceof Boolean) return (Boolean) value;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    // classes whose static fields may hold team-property singletons. We hunt
    // for one whose identifier contains "allow_explosions"; the search stops
    // at the first hit.
    private static final String[] PROPERTY_HOLDER_CLASSES = {
        "dev.ftb.mods.ftbchunks.data.ChunkTeamDataImpl",
        "dev.ftb.mods.ftbchunks.api.ChunkTeamData",
        "dev.ftb.mods.ftbchunks.data.FTBChunksTeamData",
        "dev.ftb.mods.ftbchunks.api.FTBChunksProperties",
        "dev.ftb.mods.ftbchunks.FTBChunks",
    };

    /** Finds and caches the static team-property object whose id contains "allow_explosions". */
    private static Object findAllowExplosionsProperty() {
        // The volatile flag is written after the property, so seeing it true guarantees the cached
        // result, null included, is visible.
        if (propertyLookupDone) return allowExplosionsProperty;
        synchronized (ClaimProtection.class) {
            // Rechecked under the lock so concurrent first callers run the class scan and the
            // warning only once.
            if (propertyLookupDone) return allowExplosionsProperty;

            Object found = null;
            outer:
            for (String className : PROPERTY_HOLDER_CLASSES) {
                Class<?> holder;
                try {
                    holder = Class.forName(className);
                } catch (Throwable ignored) {
                    continue;
                }
                // walk the class and its superclasses for static property fields
                for (Class<?> c = holder; c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if (!Modifier.isStatic(field.getModifiers())) continue;
                        // Only static fields whose type's simple name contains "property", in any
                        // case, are read.
                        if (!field.getType().getSimpleName().toLowerCase().contains("property")) continue;
                        try {
                            // This can fail under module access rules; the catch below then skips
                            // just this field.
                            field.setAccessible(true);
                            Object prop = field.get(null);
                            if (prop == null) continue;
                            String id = propertyId(prop);
                            // A substring match, so a namespaced id such as
                            // ftbchunks:allow_explosions also qualifies.
                            if (id != null && id.contains("allow_explosions")) {
                                found = prop;
                                break outer;
                            }
                        } catch (Throwable ignored) {
                            // inaccessible or failing field; skip it
                        }
                    }
                }
            }

            // Stored even when null: a failed search is cached and never repeated, so claims stay
            // protected from then on.
            allowExplosionsProperty = found;
            propertyLookupDone = true;
            if (found == null) {
                CbcFtbCompat.LOGGER.warn(
                        "[CBC x FTB] Couldn't locate the allow_explosions team property; "
                                + "cannons will protect all claims (fail-safe).");
            }
            return found;
        }
    }

    // tries the several plausible names an id accessor might have
    private static String propertyId(Object prop) {
        // The first accessor returning non-null wins; its value is turned into the id string with
        // String.valueOf.
        for (String name : new String[] { "id", "getId", "getName", "getRegistryName" }) {
            Object r = invokeNoArg(prop, name);
            if (r != null) return String.valueOf(r);
        }
        return null;
    }

    private static Object invokeNoArg(Object target, String method) {
        if (target == null) return null;
        try {
            Method m = findMethod(target.getClass(), method, 0);
            if (m == null) return null;
            // Needed for a public method declared on a non-public class, which otherwise throws
            // IllegalAccessException when invoked.
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object invokeOneArg(Object target, String method, Object arg) {
        if (target == null) return null;
        try {
            Method m = findMethod(target.getClass(), method, 1);
            if (m == null) return null;
            m.setAccessible(true);
            return m.invoke(target, arg);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method findMethod(Class<?> cls, String name, int argCount) {
        // matches public methods by name and parameter count only
        for (Method m : cls.getMethods()) {
            // Overloads with equal arity are not told apart; the first one that getMethods returns
            // is used.
            if (m.getName().equals(name) && m.getParameterCount() == argCount) return m;
        }
        return null;
    }

    private static Object readField(Object target, String fieldName) {
        if (target == null) return null;
        // Walks up to, but not including, Object, because getDeclaredField ignores inherited
        // fields.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
                // try superclass
            } catch (Throwable t) {
                // Any failure other than a missing field stops the search instead of trying
                // superclasses.
                return null;
            }
        }
        return null;
    }
}
