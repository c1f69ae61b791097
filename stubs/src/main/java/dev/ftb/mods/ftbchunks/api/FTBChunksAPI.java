// Stand-in for the claims mod's API entry point.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbchunks.data.ClaimedChunkManagerImpl;

public final class FTBChunksAPI {
    private static final API INSTANCE = new API();

    private FTBChunksAPI() {
    }

    public static API api() {
        return INSTANCE;
    }

    public static final class API {
        public boolean isManagerLoaded() {
            return ClaimedChunkManagerImpl.getInstance() != null;
        }

        public ClaimedChunkManager getManager() {
            return ClaimedChunkManagerImpl.getInstance();
        }
    }
}
