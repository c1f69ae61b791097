/*
 * Builds a plain-text context block from live server data for answering player questions. The
 * first line lists installed mods with versions. The second line holds recipe matches, looked up
 * only when the question contains a craft or recipe keyword in Russian or English or the token
 * "jei"; otherwise it holds a fixed note. mods, recipes and isRecipeQuestion exist only to feed
 * context.
 */
package ru.solrovia.maralyschat.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.ModList;

public final class AiGameKnowledgeService {
    /**
     * Caps keep the context short: 80 mods and 12 recipe lines.
     */
    private static final int MAX_MODS = 80;
    private static final int MAX_RECIPES = 12;

    private AiGameKnowledgeService() {
    }

    public static String context(MinecraftServer server, String question) {
        StringBuilder result = new StringBuilder();
        result.append("- Installed mods and versions: ").append(mods()).append('\n');
        result.append(isRecipeQuestion(question)
                ? "- Matching recipes: " + recipes(server, question)
                : "- Recipe lookup: available when the player asks about crafting or a recipe.");
        return result.toString();
    }

    /**
     * Sorting by mod id before the limit means the first 80 ids alphabetically are the ones
     * listed; with no mods the result is "none".
     */
    private static String mods() {
        return ModList.get().getMods().stream()
                .sorted((left, right) -> left.getModId().compareTo(right.getModId()))
                .limit(MAX_MODS)
                .map(mod -> mod.getModId() + "=" + mod.getVersion())
                .reduce((left, right) -> left + ", " + right)
                .orElse("none");
    }

    /**
     * A recipe matches when the lowercased question contains the result's full id, its display
     * name, or the id path with underscores turned into spaces. For example,
     * "minecraft:oak_planks" matches on "oak planks". The scan follows the recipe manager's order
     * and stops at 12 matches.
     */
    private static String recipes(MinecraftServer server, String question) {
        String query = question == null ? "" : question.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            ItemStack result = holder.value().getResultItem(server.registryAccess());
            if (result.isEmpty()) {
                continue;
            }
            String id = result.getItem().builtInRegistryHolder().key().location().toString();
            String name = result.getHoverName().getString();
            // Taking everything after the first colon leaves only the path; an id without a colon
            // keeps its whole text because indexOf returns -1.
            String path = id.substring(id.indexOf(':') + 1).replace('_', ' ');
            if (!query.contains(id.toLowerCase(Locale.ROOT))
                    && !query.contains(name.toLowerCase(Locale.ROOT))
                    && !query.contains(path)) {
                continue;
            }
            matches.add(holder.id() + " -> " + result.getCount() + "x " + name + " (" + id + ")");
            if (matches.size() >= MAX_RECIPES) {
                break;
            }
        }
        return matches.isEmpty() ? "no matching recipe found" : String.join(" | ", matches);
    }

    /**
     * A plain substring test on the lowercased question, so words that contain a keyword also
     * count.
     */
    private static boolean isRecipeQuestion(String question) {
        String value = question == null ? "" : question.toLowerCase(Locale.ROOT);
        return value.contains("крафт") || value.contains("рецепт") || value.contains("скрафт")
                || value.contains("craft") || value.contains("recipe") || value.contains("jei");
    }
}
