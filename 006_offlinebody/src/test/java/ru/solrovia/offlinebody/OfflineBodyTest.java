/*
 * Drives the offline-body mod through a shared Host: players join, take damage and leave, and the
 * tests check the body left behind, the records file, the HUD text and what a returning player
 * gets back. One server is started in start(), and Alex and Bob join it there; Bob is the attacker
 * in combatBody. Most tests use a new player name, so their bodies and records stay apart. The
 * body() helper finds a body by its owner's UUID.
 */
package ru.solrovia.offlinebody;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.solrovia.offlinebody.client.ClientBodyRenderer;
import standin.Host;

class OfflineBodyTest {
    /**
     * One Host serves the whole class, and start() only builds a server when this Host has none.
     */
    private static final Host HOST = Host.get();
    /**
     * The mod's records file in the config folder; tests read it and one test rewrites it.
     */
    private static final Path RECORDS = FMLPaths.CONFIGDIR.get().resolve("solrovia-offline-bodies.json");

    @BeforeAll
    static void start() throws Exception {
        // When a server already runs, its world, players and records are kept as they are.
        if (HOST.getServer() == null) {
            // A fresh game folder: no records, and no player data (health, inventory) left by an earlier run.
            try (var files = Files.walk(FMLPaths.GAMEDIR.get())) {
                // Reverse order visits children before their folder, because File.delete cannot
                // remove a folder that still has files in it.
                files.sorted(java.util.Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
            // Bob must be online before any test, since combatBody and several kills use him as
            // the attacker.
            HOST.load(List.of(SolroviaOfflineBody.MOD_ID));
            HOST.startServer();
            HOST.join("Alex", 0);
            HOST.join("Bob", 0);
        }
    }

    private static ServerPlayer join(String name) {
        ServerPlayer player = HOST.join(name, 0);
        // Three diamonds in hotbar slot 3, selected, sit in the main hand; tests then follow that
        // count of 3 to the body and back.
        player.getInventory().setItem(3, new ItemStack(Items.DIAMOND, 3));
        player.getInventory().selected = 3;
        return player;
    }

    private static OfflineBodyEntity body(ServerPlayer owner) {
        // The box is block 0,0,0 grown by 1000 in each direction, so a body outside about ±1000 is
        // not found and null is returned.
        return owner.serverLevel().getEntitiesOfClass(OfflineBodyEntity.class, new net.minecraft.world.phys.AABB(BlockPos.ZERO).inflate(1000),
                b -> owner.getUUID().equals(b.getOwnerId())).stream().findFirst().orElse(null);
    }

    /** A player hit by Bob who logs out leaves a combat body. */
    private static OfflineBodyEntity combatBody(ServerPlayer player) {
        // A player attack tags the player, unlike the fall damage in
        // fallDamageDoesNotTagAndNoBedMeansNoBody, so the logout that follows counts as a combat
        // logout.
        player.hurt(player.damageSources().playerAttack(HOST.player("Bob")), 2);
        HOST.leave(player);
        return body(player);
    }

    @Test
    void registersTypeAttributesRendererAndLayer() {
        // The body type must have default attributes registered, with a base max health of 20.
        assertEquals(20.0, DefaultAttributes.getSupplier(SolroviaOfflineBody.OFFLINE_BODY.get()).getValue(Attributes.MAX_HEALTH));
        OfflineBodyEntity body = SolroviaOfflineBody.OFFLINE_BODY.get().create(HOST.getServer().overworld());
        assertInstanceOf(ClientBodyRenderer.class, HOST.getRenderer(body));
    }

    @Test
    void damageTagsThePlayerAndShowsTheHudUntilARelog() {
        ServerPlayer alex = HOST.player("Alex");
        alex.hurt(alex.damageSources().playerAttack(HOST.player("Bob")), 1);
        HOST.clientTick();
        // One client tick after the hit, the HUD shows the tag with its 30-second timer.
        assertTrue(HOST.render().texts().contains("PvP РЕЖИМ  •  30 с"));
        HOST.leave(alex);
        HOST.join("Alex", 0);
        HOST.tick(1);
        // After the relog and one tick, no HUD text starts with "PvP", so rejoining clears the
        // tag.
        assertTrue(HOST.render().texts().stream().noneMatch(text -> text.startsWith("PvP")));
    }

    @Test
    void theClientSubmitsItsSkinAtLogin() {
        ServerPlayer alex = HOST.player("Alex");
        // The server profile starts with no textures, so the skin checked below can only come from
        // the client.
        assertTrue(alex.getGameProfile().getProperties().get("textures").isEmpty());
        HOST.clientTick();
        String clientSkin = Minecraft.getInstance().getGameProfile().getProperties().get("textures").iterator().next().value();
        assertEquals(clientSkin, BodySkinSync.get(alex).value());
    }

    @Test
    void combatLogoutLeavesABodyWithTheInventory() throws Exception {
        ServerPlayer carl = join("Carl");
        OfflineBodyEntity body = combatBody(carl);
        assertTrue(body.isCombatBody());
        // The body's main hand holds the selected slot 3, which had 3 diamonds, and the player's
        // own slot is now empty.
        assertEquals(3, body.getItemBySlot(EquipmentSlot.MAINHAND).getCount());
        assertTrue(carl.getInventory().getItem(3).isEmpty());
        assertTrue(Files.readString(RECORDS).contains("\"combatBody\": true"));
        // The record is written through a .tmp sibling, and that file must be gone once the write
        // is done.
        assertFalse(Files.exists(RECORDS.resolveSibling("solrovia-offline-bodies.json.tmp")));
    }

    @Test
    void quietLogoutLeavesASleepingBodyOnTheBedRemovedOnReturn() {
        ServerPlayer dana = join("Dana");
        BlockPos bed = new BlockPos(5, 64, 5);
        dana.serverLevel().setBlockAndUpdate(bed, Blocks.RED_BED.defaultBlockState());
        // With the respawn point on a red bed at 5,64,5, a quiet logout leaves a sleeping body.
        dana.setRespawnPosition(dana.serverLevel().dimension(), bed, 0, false, false);
        HOST.leave(dana);
        OfflineBodyEntity body = body(dana);
        assertEquals(Pose.SLEEPING, body.getPose());
        // The expected Y is the bed block's 64 plus 0.6875.
        assertEquals(64.6875, body.getY());
        // A sleeping body rejects even 100 damage: hurt returns false.
        assertFalse(body.hurt(dana.damageSources().generic(), 100));
        assertTrue(HOST.render().texts().contains("Dana"));
        HOST.join("Dana", 0);
        assertTrue(body.isRemoved());
        assertNull(BodyRecords.get(dana.getUUID()));
    }

    @Test
    void killedBodyDropsOnceAndTheReturningPlayerDiesByTheKiller() {
        ServerPlayer erin = join("Erin");
        erin.setPos(-30, 64, -30);
        OfflineBodyEntity body = combatBody(erin);
        ServerPlayer bob = HOST.player("Bob");
        body.hurt(bob.damageSources().playerAttack(bob), 100);
        ServerLevel level = erin.serverLevel();
        // The search box is one block around the body, so only that body's drops are counted.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new net.minecraft.world.phys.AABB(body.blockPosition()).inflate(1), e -> true);
        assertEquals(List.of("3 minecraft:diamond"), drops.stream().map(e -> e.getItem().toString()).toList());
        body.die(bob.damageSources().playerAttack(bob));
        // A second die call must not drop again, so the count stays at one stack.
        assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, new net.minecraft.world.phys.AABB(body.blockPosition()).inflate(1), e -> true).size());
        assertEquals("Bob", BodyRecords.get(erin.getUUID()).killerName);

        ServerPlayer back = HOST.join("Erin", 0);
        Component told = back.getReceivedMessages().getLast();
        assertEquals("Solrovia | Пока вас не было, вас убили игроком Bob.", told.getString());
        // The message must be red, matching ChatFormatting.RED.
        assertEquals(ChatFormatting.RED.getColor(), told.getStyle().getColor().getValue());
        assertTrue(back.isDeadOrDying());
        // The returning player dies, and the damage source's entity is Bob, who killed the body.
        assertEquals(bob, back.getLastDamageSource().getEntity());
    }

    @Test
    void returningPlayerGetsTheItemsBackWithPenalties() {
        ServerPlayer finn = join("Finn");
        OfflineBodyEntity body = combatBody(finn);
        ServerPlayer back = HOST.join("Finn", 0);
        assertEquals(3, back.getInventory().getItem(3).getCount());
        assertEquals(3, back.getInventory().selected);
        // The four penalty effects are expected in exactly this order.
        assertEquals(List.of(MobEffects.BLINDNESS, MobEffects.WEAKNESS, MobEffects.MOVEMENT_SLOWDOWN, MobEffects.DIG_SLOWDOWN),
                back.getActiveEffects().stream().map(e -> e.getEffect()).toList());
        assertTrue(body.isRemoved());
        assertNull(BodyRecords.get(finn.getUUID()));
    }

    @Test
    void aBodyWhoseChunkLoadsItsEntitiesLateIsResolvedOnTheNextTick() {
        ServerPlayer nora = join("Nora");
        combatBody(nora);
        // A restart reloads the world, so the body's entity arrives only once its chunk loads its
        // entities.
        HOST.stop();
        HOST.startServer();
        HOST.join("Alex", 0);
        HOST.join("Bob", 0);
        ServerPlayer back = HOST.join("Nora", 0);
        // One tick is enough for the late body to give back the items and to drop both the entity
        // and the record.
        HOST.tick(1);
        assertEquals(3, back.getInventory().getItem(3).getCount());
        assertNull(body(back));
        assertNull(BodyRecords.get(back.getUUID()));
    }

    @Test
    void recordsSurviveARestartAndABadRecordIsSkipped() throws Exception {
        ServerPlayer gina = join("Gina");
        combatBody(gina);
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(HOST.getServer()));
        // A record keyed "x" with the owner id "bad" goes in right after the first brace; loading
        // must skip it and still keep Gina's record.
        Files.writeString(RECORDS, Files.readString(RECORDS).replaceFirst("\\{", "{\"x\": {\"ownerId\": \"bad\"},"));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(HOST.getServer()));
        assertTrue(BodyRecords.get(gina.getUUID()).combatBody);
    }

    @Test
    void bodySavesAndLoadsItsDataWithTheHotbarSlotClamped() {
        ServerPlayer hana = join("Hana");
        OfflineBodyEntity body = combatBody(hana);
        body.hurt(hana.damageSources().generic(), 5);
        CompoundTag tag = body.saveWithoutId(new CompoundTag());
        // Slot 12 lies past the last hotbar slot, 8.
        tag.putInt("SolroviaSelectedSlot", 12);
        OfflineBodyEntity loaded = SolroviaOfflineBody.OFFLINE_BODY.get().create(hana.serverLevel());
        loaded.load(tag);
        assertEquals(hana.getUUID(), loaded.getOwnerId());
        assertEquals("Hana", loaded.getOwnerName());
        assertEquals(body.getSkinValue(), loaded.getSkinValue());
        assertTrue(loaded.isCombatBody());
        // The loaded body has 20 health even though the saved body took 5 damage.
        assertEquals(20.0F, loaded.getHealth());
        // The saved slot 12 loads as 8, an empty hotbar slot, while the diamonds stay in slot 3.
        assertEquals(3, body.getItemBySlot(EquipmentSlot.MAINHAND).getCount());
        assertTrue(loaded.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty());
    }

    @Test
    void noBodiesDuringShutdown() {
        ServerPlayer ivan = join("Ivan");
        ivan.hurt(ivan.damageSources().generic(), 1);
        // Once the stopping event has been posted, the leave that follows must write neither a
        // body nor a record; the started event afterwards puts the mod back into normal use.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(HOST.getServer()));
        HOST.leave(ivan);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(HOST.getServer()));
        assertNull(body(ivan));
        assertNull(BodyRecords.get(ivan.getUUID()));
    }

    @Test
    void fallDamageDoesNotTagAndNoBedMeansNoBody() {
        ServerPlayer jack = join("Jack");
        // Fall damage does not tag, and with no bed set there is no sleeping body either.
        jack.hurt(jack.damageSources().fall(), 3);
        HOST.leave(jack);
        assertNull(body(jack));
        assertNull(BodyRecords.get(jack.getUUID()));
    }

    @Test
    void missingCombatBodyKeepsTheRecord() {
        ServerPlayer kate = join("Kate");
        // The body is discarded without dying, so on return there is nothing to take the items
        // from.
        combatBody(kate).discard();
        ServerPlayer back = HOST.join("Kate", 0);
        assertNotNull(BodyRecords.get(kate.getUUID()));
        // The record stays and the items are not given back.
        assertTrue(back.getInventory().getItem(3).isEmpty());
    }

    @Test
    void killerOfflineGivesAGenericDeath() {
        ServerPlayer liam = join("Liam");
        OfflineBodyEntity body = combatBody(liam);
        ServerPlayer mia = HOST.join("Mia", 0);
        body.hurt(mia.damageSources().playerAttack(mia), 100);
        HOST.leave(mia);
        ServerPlayer back = HOST.join("Liam", 0);
        assertEquals("Solrovia | Пока вас не было, вас убили игроком Mia.", back.getReceivedMessages().getLast().getString());
        // Mia is offline when Liam returns, so the message still names her but the death uses the
        // genericKill source.
        assertEquals("genericKill", back.getLastDamageSource().getMsgId());
    }
}
