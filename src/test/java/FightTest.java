/*
 * Checks on level 11 how fighting works: hits change an enemy's kind and raise the score, enemy
 * strikes lower HP, death is followed by a restart, and touching the item or the pickup has a
 * lasting effect. The tests run in name order on one shared game, and each test starts by placing
 * the player near its target. The last two tests depend on state that outlives a restart, since
 * collected pickups are cleared only by a new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Fights, enemy attacks, death and restart, the item and the pickup on level 11.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    @BeforeClass
    public static void launch() {
        GameDriver.launch();
        GameDriver.playLevel(11);
        // Cue 0 has been seen, so it stays away while these tests move about.
        Game.stage = 1;
    }

    @Test
    public void a_hitsRaiseTheScoreAndTurnKind4IntoKind2WhichDies() {
        GameDriver.placePlayer(930, 175);
        Actor enemy = GameDriver.actorOfKind(4);
        assertNotNull(enemy);
        // The first hit must raise the score while the enemy is still kind 4, with params[1]
        // summing the damage it has taken.
        GameDriver.attackUntil(enemy, "a hit", () -> Game.score > 0);
        assertEquals(4, enemy.kind);
        assertTrue("damage adds up", enemy.params[1] > 0);
        GameDriver.attackUntil(enemy, "kind 2", () -> enemy.kind == 2);
        int score = Game.score;
        GameDriver.attackUntil(enemy, "its death", () -> !enemy.flags[3]);
        assertTrue(Game.score >= score);
    }

    @Test
    public void b_enemyAttacksLowerHp() {
        GameDriver.placePlayer(1180, 175);
        // Standing at x 1180 lets kind 38 strike; once HP drops, the test waits for the enemy to
        // leave state 2 so the whole strike has counted.
        GameDriver.waitFor("kind 38's strike", () -> Game.stats[1] < 100);
        GameDriver.waitFor("the strike to end", () -> GameDriver.actorOfKind(38).state != 2);
        assertTrue(Game.stats[1] <= 90);
    }

    @Test
    public void c_kind38BecomesKind14AndVanishes() {
        Actor enemy = GameDriver.actorOfKind(38);
        int score = Game.score;
        GameDriver.attackUntil(enemy, "kind 14", () -> enemy.kind == 14);
        // The change to kind 14 must add exactly 200 points, so no other points may be scored
        // during those swings.
        assertEquals(score + 200, Game.score);
        GameDriver.waitFor("it vanishes", () -> !enemy.flags[3]);
    }

    @Test
    public void d_deathPlaysThenTheLevelRestartsWithFullHp() {
        GameDriver.placePlayer(1450, 175);
        // With only 5 HP left, little damage is needed to start the player's death.
        Game.stats[1] = 5;
        Set<Integer> states = new HashSet<Integer>();
        // A restart sets the HP before it loads the level again, within one tick.
        GameDriver.waitFor("the restart", () -> GameDriver.betweenTicks(() -> {
            states.add(GameDriver.player().state);
            return Game.stats[1] == 100;
        }));
        assertTrue("death states " + states, states.contains(29) && states.contains(30) && states.contains(33));
        // After the restart the player stands at x 40 px again.
        assertEquals(40, GameDriver.player().posX >> 8);
        assertFalse(Game.playerDying);
        assertTrue("the restart frees the dropped actors' pool slots", GameDriver.poolMatchesActors());
    }

    @Test
    public void e_touchingTheItemShowsItsName() {
        GameDriver.placePlayer(250, 159);
        GameDriver.hold(GameDriver.RIGHT);
        // The held RIGHT key walks the player into the item, which sets itemFlag.
        GameDriver.waitFor("the item", () -> Game.itemFlag);
        GameDriver.release(GameDriver.RIGHT);
        assertEquals(1, Game.itemType);
        // The notice is drawn in yellow in the top 20 px strip; the test then waits for it to be
        // removed after its display time runs out.
        GameDriver.waitFor("the notice", () -> GameDriver.count(0xFFFF00, 0, 0, 176, 20) > 20);
        GameDriver.waitFor("the notice to go", () -> GameDriver.count(0xFFFF00, 0, 0, 176, 20) == 0);
    }

    @Test
    public void f_thePickupStaysGoneAfterARestart() {
        GameDriver.placePlayer(690, 175);
        Actor pickup = GameWorld.actors[3];
        assertEquals(6, pickup.kind);
        GameDriver.hold(GameDriver.RIGHT);
        // Picking it up sets unlocked[1] and hides the pickup.
        GameDriver.waitFor("the pickup", () -> Game.unlocked[1] == 1);
        GameDriver.release(GameDriver.RIGHT);
        assertFalse(pickup.flags[3]);
        // The pit takes the last 10 HP, and the level starts again.
        Game.stats[1] = 10;
        GameDriver.placePlayer(740, 175);
        // The jump from x 740 takes the player into the pit.
        GameDriver.jump();
        GameDriver.waitFor("the restart", () -> GameDriver.betweenTicks(() -> Game.stats[1] == 100));
        GameDriver.placePlayer(690, 175);
        // After the restart, slot 3 still holds the kind 6 pickup and it stays hidden.
        assertEquals(6, GameWorld.actors[3].kind);
        assertFalse(GameWorld.actors[3].flags[3]);
    }
}
