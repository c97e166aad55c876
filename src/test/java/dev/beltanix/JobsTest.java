package dev.beltanix;

import static dev.beltanix.StandIn.MOD;
import static dev.beltanix.StandIn.has;
import static dev.beltanix.StandIn.lacks;
import static dev.beltanix.StandIn.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of ../shared/JOBS.md, through the plug-in as the stand-in server loads it. */
class JobsTest {

    @TempDir File dir;

    @Test
    void startWritesFilesLoadsRegistersAndStopSaves() throws Exception {
        StandIn s = StandIn.start(dir);
        for (String f : List.of("config.yml", "messages.yml", "ranks.yml", "data/punishments.yml")) {
            assertTrue(s.file(f).isFile(), f);
        }
        has(s.all(), "Loaded 3 rank(s)", "Loaded 4 mute tier(s) and 3 ban tier(s)");
        String out = s.run("console /punish", "console /punishment", "console /tempban", "console /unmute",
                "console /xpunish", "console /history", "console /stafflog");
        lacks(out, "Unknown command");
        s.run(MOD, "join Steve", "Mod /tempban Steve 1d Cheating");
        assertTrue(s.file("data/punishments.yml").delete());
        s.stop();
        has(Files.readString(s.file("data/punishments.yml").toPath()), "reason: Cheating");
    }

    @Test
    void punishOpensTheMenuWithStateAndTabsNames() {
        StandIn.records(dir, "Alex", "MUTE", 1, StandIn.now());
        StandIn s = StandIn.start(dir);
        String out = s.run("join Helper beltanix.rank.helper punish.warn", "join Steve", "Helper /punish Steve");
        has(out, "[menu Helper] Punish » Steve (36)",
                "13 PLAYER_HEAD Steve | Currently Online | Currently Muted: No",
                "Mute strikes: 0 → next mute: 1h", "Ban strikes:  0 → next ban:  1d",
                "10 BOOK Warn", "11 FEATHER Kick", "12 COMPASS Mute",
                "14 BARRIER Ban", "20 BARRIER Clear Punishment", "22 BARRIER Wipe Record");
        has(s.run("Helper tab /punish "), "[tab Helper] Helper, Steve, Alex");
    }

    @Test
    void punishThroughTheMenuWarnsKicksMutesAndBans() {
        StandIn s = StandIn.start(dir);
        s.run(MOD, "join Steve", "join Alex", "join Kim");
        has(s.punish("Mod", "Steve", 10, 0), "[to Steve]   You have received a formal warning from Mod",
                "[broadcast] [Punish] Steve received Warn from Mod. Reason: Spam");
        has(s.punish("Mod", "Alex", 11, 0), "[kick Alex] You have been kicked by Mod.");
        has(s.punish("Mod", "Steve", 12, 1), "[broadcast] [Punish] Steve received Mute (1h) from Mod. Reason: Toxicity");
        has(s.run("Steve chat hi"), "You are currently muted");
        has(s.punish("Mod", "Kim", 14, 0), "[kick Kim] You have been banned.", "Ban (1d)");
        has(s.run("join Kim"), "[refused Kim]");
        assertEquals(2, s.yaml("data/punishments.yml").getList("records." + uuid("Steve")).size());
    }

    @Test
    void customReasonComesFromChat() {
        StandIn s = StandIn.start(dir);
        s.run(MOD, "join Steve", "Mod /punish Steve", "Mod click 12");
        has(s.run("Mod click 4"), "Type the reason in chat");
        String out = s.run("Mod chat Being rude in chat");
        has(out, "[menu Mod] Confirm Mute", "Reason:   Being rude in chat", "11 LIME_WOOL Confirm");
        lacks(out, "<Mod>");
        has(s.run("Mod click 11"), "Reason: Being rude in chat");
        s.run("Mod /punish Steve", "Mod click 10", "Mod click 4");
        has(s.run("Mod chat cancel"), "Custom reason cancelled.");
        has(s.run("Mod chat hi"), "<Mod> hi");
        s.run("Mod /punish Steve", "Mod click 10", "Mod click 4");
        has(s.run("Mod chat   "), "Reason cannot be empty");
        s.run("Mod /punish Steve", "Mod click 10", "Mod click 4", "Mod chat __WIPE__");
        has(s.run("Mod click 11"), "Steve received Warn from Mod. Reason: __WIPE__");
    }

    @Test
    void escalationTakesFirstTierNotBelowTheStrikeCappedAtTheLast() {
        StandIn.records(dir, "Alex", "MUTE", 2, StandIn.now());
        StandIn.records(dir, "Kim", "MUTE", 5, StandIn.now());
        StandIn s = StandIn.start(dir);
        s.set("config.yml", "mute_escalation", List.of(
                Map.of("strike", 2, "duration", 30), Map.of("strike", 4, "duration", 120)));
        s.run(MOD, "join Steve", "join Alex", "join Kim");
        has(s.run("Mod /punish Steve"), "Mute strikes: 0 → next mute: 30m");
        has(s.run("Mod /punish Alex"), "Mute strikes: 2 → next mute: 2h");
        has(s.run("Mod /punish Kim"), "Mute strikes: 5 → next mute: 2h");
        s.set("config.yml", "mute_escalation", List.of());
        has(s.run("Mod /punish Kim"), "next mute: 1h");
    }

    @Test
    void ranksComeFromPermissionThenDisplayNameAndGuardHigherRanks() {
        StandIn s = StandIn.start(dir);
        s.run(MOD, "join AdminAl beltanix.rank.helper", "join ModeratorHelper", "join Steve",
                "join Boss beltanix.rank.admin", "join Boss2 beltanix.rank.admin",
                "join Lead beltanix.rank.helper beltanix.rank.admin");
        has(s.run("AdminAl /punish Steve"), "14 BARRIER Ban");
        has(s.run("Lead /punish Steve"), "14 TNT Ban");
        has(s.run("ModeratorHelper /punish Steve"), "14 TNT Ban");
        has(s.run("ModeratorHelper /punish Mod"), "(Target has equal or higher rank.)");
        has(s.run("AdminAl /punish Mod"), "(Target has equal or higher rank.)");
        has(s.run("Boss /punish Boss2"), "[menu Boss] Punish » Boss2");
        s.run("quit Mod");
        has(s.run("AdminAl /punish Mod"), "[menu AdminAl] Punish » Mod");
    }

    @Test
    void muteBlocksChatRemindsOnJoinAndRunsOut() {
        StandIn.mute(dir, "Steve", StandIn.now() + 2);
        StandIn s = StandIn.start(dir);
        has(s.run("join Steve", "wait 0.15"), "[to Steve]", "You are currently muted.");
        String out = s.run("Steve chat hello");
        has(out, "[to Steve] [Punish] You are currently muted. Time remaining:");
        lacks(out, "<Steve> hello");
        has(s.run("wait 3.2"), "[to Steve] [Punish] Your mute has expired.");
        has(s.run("Steve chat hello"), "<Steve> hello");
    }

    @Test
    void tempbanBansForTheGivenTimeAndTabsNamesThenDurations() {
        StandIn s = StandIn.start(dir);
        s.run(MOD, "join Steve");
        has(s.run("Mod tab /tempban S"), "[tab Mod] Steve");
        has(s.run("Mod tab /tempban Steve 1"), "[tab Mod] 1d, 1w, 1m");
        has(s.run("Mod /tempban Steve 2h Bad language"), "[kick Steve] You have been banned.",
                "[broadcast] [Punish] Steve received Ban (2h) from Mod. Reason: Bad language");
        assertTrue(Bukkit.getBanList(BanList.Type.PROFILE).isBanned(uuid("Steve").toString()));
        has(s.run("join Steve"), "[refused Steve] You are banned from this server. Reason: Bad language | Staff: Mod");
    }

    @Test
    void unmuteLiftsTheMuteFromTheConsole() {
        StandIn s = StandIn.start(dir);
        s.run(MOD, "join Steve");
        s.punish("Mod", "Steve", 12, 0);
        has(s.run("console /unmute Steve"), "[to Steve] [Punish] You have been unmuted by CONSOLE.",
                "[to console] [Punish] Unmuted Steve.", "[to Mod] [Punish] CONSOLE unmuted Steve.");
        has(s.run("Steve chat free"), "<Steve> free");
    }

    @Test
    void punishmentClearKeepsHistoryAndWipeRemovesIt() {
        StandIn s = StandIn.start(dir);
        s.run(MOD, "join Steve", "join Alex", "Mod /tempban Steve 1d Cheating");
        s.punish("Mod", "Alex", 12, 0);
        has(s.run("Mod /punishment clear Steve"), "Cleared active punishments for Steve. (unbanned)");
        has(s.run("join Steve"), "[join] Steve");
        assertEquals(1, s.yaml("data/punishments.yml").getList("records." + uuid("Steve")).size());
        has(s.run("Mod /punishment clear Steve"), "Steve has no active mute or ban to clear.");
        has(s.run("Mod /punishment wipe Alex"), "Wiped 1 strike(s) and cleared all active punishments for Alex.");
        assertNull(s.yaml("data/punishments.yml").getList("records." + uuid("Alex")));
        has(s.run("Alex chat back"), "<Alex> back");
        has(s.run("Mod tab /punishment "), "[tab Mod] clear, wipe");
        has(s.run("Mod tab /punishment wipe A"), "[tab Mod] Alex");
    }

    @Test
    void clearAndWipeFromTheMenuEachConfirm() {
        StandIn s = StandIn.start(dir);
        s.run(MOD, "join Steve");
        s.punish("Mod", "Steve", 12, 0);
        has(s.run("Mod /punish Steve", "Mod click 20"), "[menu Mod] Confirm Clear Punishment");
        has(s.run("Mod click 11"), "Cleared active punishments for Steve.");
        has(s.run("Steve chat ok"), "<Steve> ok");
        has(s.run("Mod /punish Steve", "Mod click 22"), "[menu Mod] Confirm Wipe Record");
        has(s.run("Mod click 11"), "Wiped full record for Steve.");
        assertFalse(s.yaml("data/punishments.yml").contains("records." + uuid("Steve")));
    }

    @Test
    void historyPagesFortyFiveRecordsAtATime() {
        StandIn.records(dir, "Steve", "WARN", 46, StandIn.now());
        StandIn s = StandIn.start(dir);
        s.run(MOD, "join Alex", "join Steve");
        String out = s.run("Mod /history Steve");
        has(out, "[menu Mod] History » Steve (54)", "44 YELLOW_CONCRETE Warn", "Page 1 / 2", "53 SPECTRAL_ARROW Next Page");
        lacks(out, "45 SPECTRAL_ARROW");
        out = s.run("Mod click 53");
        has(out, "0 YELLOW_CONCRETE Warn | Player:   Steve | Staff:    Mod | Reason:   Reason 46", "Page 2 / 2",
                "45 SPECTRAL_ARROW ← Previous Page");
        has(s.run("Mod click 45"), "Page 1 / 2");
        has(s.run("Mod /stafflog Mod"), "[menu Mod] Staff Log » Mod (54)", "Punishments issued: 46");
        has(s.run("Mod /history Alex"), "22 LIME_CONCRETE Clean Record");
    }

    @Test
    void reloadRereadsConfigMessagesAndRanks() {
        StandIn s = StandIn.start(dir);
        s.run("join Helper beltanix.rank.helper", "join Steve");
        s.edit("messages.yml", "player_not_found", "Nobody called {player}");
        s.edit("ranks.yml", "ranks.helper.can_ban", true);
        s.edit("config.yml", "mute_escalation", List.of(Map.of("strike", 1, "duration", 5)));
        lacks(s.run("Helper /punish Ghost"), "Nobody called Ghost");
        has(s.run("console /xpunish reload"), "All configuration files reloaded.");
        has(s.run("Helper /punish Ghost"), "Nobody called Ghost");
        has(s.run("Helper /punish Steve"), "14 TNT Ban", "next mute: 5m");
        has(s.run("Steve /xpunish reload"), "[to Steve] [Punish] You do not have permission");
        has(s.run("console /xpunish load"), "Usage: /xpunish reload");
    }

    @Test
    void recordsAndMutesSurviveARestartButRunOutMutesDont() {
        StandIn s = StandIn.start(dir);
        s.run(MOD, "join Steve", "join Alex");
        s.punish("Mod", "Steve", 12, 1);
        s.stop();
        StandIn.mute(dir, "Alex", StandIn.now() - 5);
        s = StandIn.start(dir);
        s.restart();
        assertTrue(s.yaml("data/punishments.yml").contains("mutes." + uuid("Steve")));
        assertFalse(s.yaml("data/punishments.yml").contains("mutes." + uuid("Alex")));
        s.run("join Mod beltanix.rank.moderator", "join Steve");
        has(s.run("Steve chat hi"), "You are currently muted");
        has(s.run("Mod /history Steve"), "Reason:   Toxicity");
    }

    @Test
    void webhookPostsEachPunishmentAndNothingWithoutUrl() throws Exception {
        try (Webhook hook = new Webhook()) {
            StandIn s = StandIn.start(dir);
            s.set("config.yml", "discord_webhook_url", hook.url());
            s.run(MOD, "join Steve", "join Alex", "Mod /tempban Steve 1d Cheating");
            s.punish("Mod", "Alex", 12, 0);
            // One line a run: each post is sent by its own async task, so they could cross.
            s.run("console /unmute Alex");
            s.run("Mod /punishment clear Steve");
            s.run("Mod /punishment wipe Steve");
            List<String> posts = hook.bodies();
            assertEquals(5, posts.size(), posts::toString);
            has(posts.get(0), "\"title\":\"Punishment: Ban (1d)\"", "\"value\":\"Mod\"", "\"value\":\"Steve\"",
                    "\"value\":\"Cheating\"", "\"color\":16711680");
            has(posts.get(1), "Mute (1h)", "\"value\":\"Alex\"", "\"value\":\"Spam\"");
            has(posts.get(2), "UNMUTE", "\"color\":65280");
            has(posts.get(3), "CLEAR");
            has(posts.get(4), "WIPE", "\"color\":255");
            s.set("config.yml", "discord_webhook_url", "");
            s.run("Mod /tempban Alex 1d Again");
            assertEquals(5, hook.bodies().size());
        }
    }

    @Test
    void menusKeepTheirItemsAndQuittingEndsTheSession() {
        StandIn s = StandIn.start(dir);
        s.run(MOD, "join Steve", "Mod /punish Steve", "Mod click 0", "Mod click 13", "Mod click 12", "Mod click 0",
                "Mod /history Steve", "Mod click 49", "Mod /punish Steve", "Mod click 10", "Mod click 4",
                "quit Mod", MOD);
        lacks(s.all(), "[take");
        has(s.run("Mod chat hello"), "<Mod> hello");
        s.run("Mod give lime_wool", "Mod /punish Steve", "Mod click 10", "Mod click 0");
        lacks(s.run("Mod click 27"), "received Warn");
    }
}
