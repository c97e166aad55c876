package dev.beltanix;

import static dev.beltanix.StandIn.MOD;
import static dev.beltanix.StandIn.has;
import static dev.beltanix.StandIn.lacks;
import static dev.beltanix.util.DurationParser.parseMinutes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, and what each command refuses. */
class RulesTest {

    @TempDir File dir;

    @Test
    void durationParserReadsUnitsAndPermanentAndRefusesZeroAndJunk() {
        assertEquals(10080, parseMinutes("1w"));
        assertEquals(2880, parseMinutes("2d"));
        assertEquals(180, parseMinutes("3h"));
        assertEquals(45, parseMinutes("45m"));
        assertEquals(2160, parseMinutes("1D12h"));
        assertEquals(1560, parseMinutes("1d x 2h"));
        for (String perm : new String[]{"perm", "Permanent", "-1"}) assertEquals(-1, parseMinutes(perm));
        assertThrows(IllegalArgumentException.class, () -> parseMinutes("0m"));
        assertThrows(IllegalArgumentException.class, () -> parseMinutes("soon"));
    }

    @Test
    void expiredStrikesDontCountButStayInHistory() {
        StandIn.records(dir, "Steve", "MUTE", 1, StandIn.now() - 16 * 86400L);
        StandIn s = StandIn.start(dir);
        has(s.all(), "1 strike(s) are now expired (history retained).");
        s.run(MOD, "join Steve");
        has(s.run("Mod /punish Steve"), "Mute strikes: 0 → next mute: 1h");
        has(s.run("Mod /history Steve"), "0 BLUE_CONCRETE Mute", "(Strike expired)");
    }

    @Test
    void menuCancelsOnRedWoolBarsWithoutRightsAndBroadcastsToStaffWhenSet() {
        StandIn s = StandIn.start(dir);
        s.run(MOD, "join Steve", "join Helper beltanix.rank.helper", "Mod /punish Steve", "Mod click 12", "Mod click 0");
        String out = s.run("Mod click 15");
        has(out, "Action cancelled.");
        lacks(out, "[broadcast]");
        has(s.run("Helper /punish Steve", "Helper click 14"), "[to Helper] [Punish] You do not have permission");
        s.set("config.yml", "broadcast_punishment", false);
        out = s.punish("Mod", "Steve", 10, 0);
        has(out, "[to Mod] [Punish] Steve received Warn from Mod.");
        lacks(out, "[broadcast]", "[to Steve] [Punish] Steve received", "[to Helper] [Punish] Steve received");
    }

    @Test
    void punishRefuses() {
        StandIn s = StandIn.start(dir);
        s.run(MOD, "join Steve");
        has(s.run("console /punish Steve"), "[to console] [Punish] Only players can use this command.");
        has(s.run("Steve /punish Mod"), "[to Steve] [Punish] You do not have permission");
        has(s.run("Mod /punish"), "Usage: /punish <player>");
        has(s.run("Mod /punish Ghost"), "Player Ghost has never joined this server.");
    }

    @Test
    void tempbanRefuses() {
        StandIn s = StandIn.start(dir);
        s.run(MOD, "join Mod2 beltanix.rank.moderator", "join Helper beltanix.rank.helper punish.ban", "join Steve",
                "join Alex", "Mod /tempban Alex 1d First");
        has(s.run("Steve /tempban Alex 1d"), "[to Steve] [Punish] You do not have permission");
        has(s.run("Helper /tempban Steve 1d"), "[to Helper] [Punish] You do not have permission");
        has(s.run("Mod /tempban Steve"), "Usage: /tempban <player> <duration> [reason]");
        has(s.run("Mod /tempban Ghost 1d"), "Player Ghost has never joined this server.");
        has(s.run("Mod /tempban Mod2 1d"), "You cannot ban a player with a higher or equal rank.");
        has(s.run("Mod /tempban Alex 1d"), "Alex is already banned.");
        has(s.run("Mod /tempban Steve soon"), "Could not parse duration \"soon\"");
    }

    @Test
    void unmuteRefuses() {
        StandIn s = StandIn.start(dir);
        s.run(MOD, "join Helper beltanix.rank.helper punish.unmute", "join Steve");
        has(s.run("Steve /unmute Steve"), "[to Steve] [Punish] You do not have permission");
        has(s.run("Helper /unmute Steve"), "[to Helper] [Punish] You do not have permission");
        has(s.run("Mod /unmute"), "Usage: /unmute <player>");
        has(s.run("Mod /unmute Ghost"), "Player Ghost has never joined this server.");
        has(s.run("Mod /unmute Steve"), "Steve is not currently muted.");
    }

    @Test
    void punishmentRefuses() {
        StandIn s = StandIn.start(dir);
        s.run(MOD, "join Clearer punish.clear", "join Steve");
        has(s.run("Steve /punishment clear Mod"), "[to Steve] [Punish] You do not have permission");
        has(s.run("Clearer /punishment wipe Steve"), "[to Clearer] [Punish] You do not have permission");
        has(s.run("Mod /punishment clear"), "/punishment clear <player>");
        has(s.run("Mod /punishment nuke Steve"), "/punishment wipe <player>");
        has(s.run("Mod /punishment clear Ghost"), "Player Ghost has never joined this server.");
    }

    @Test
    void historyRefuses() {
        StandIn s = StandIn.start(dir);
        s.edit("ranks.yml", "ranks.helper.can_history", false);
        s.run("console /xpunish reload", MOD, "join Helper beltanix.rank.helper");
        has(s.run("console /history Mod"), "[to console] [Punish] Only players can use this command.");
        has(s.run("Helper /stafflog Mod"), "[to Helper] [Punish] You do not have permission");
        has(s.run("Mod /history"), "Usage: /history <player>");
        has(s.run("Mod /history Ghost"), "Player Ghost has never joined this server.");
    }
}
