/*
 * JUnit tests that open the word-column game through applethost and drive it by calling its mouse
 * handlers, MakeLetters, UpdateStuff and word search directly, then check the board, score, level
 * and screen. Each test first calls open or play, which set the shared game field. Every host
 * opened is kept in hosts so that close can idle each game and dispose its frame. Board helpers
 * find blocks by grid cell in Balls[0..BallIndex], and await polls a condition every 33 ms for up
 * to five seconds.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AudioClip;
import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// The game is made by the stand-in host as the start makes it. Its thread is kept idle
// (threadmode 2) and the tests call what run() would call, so that nothing moves under them.
class wordcolTest {

	/**
	 * Every host a test opened, including the three from the download test, so close reaches each
	 * of them.
	 */
	List<applethost> hosts = new ArrayList<>();
	wordcol game;

	void open (String... args) throws Exception {
		applethost host = new applethost(args);
		hosts.add(host);
		// The game of the host opened last; every helper acts on it.
		game = host.game;
	}

	/**
	 * A click at (250, 315) is the Play now button, which the start test shows moves screen from 2
	 * to 0.
	 */
	void play () throws Exception {
		open();
		click(250, 315);
	}

	@AfterEach
	void close () {
		for (applethost h : hosts) { h.game.threadmode = 2; h.frame.dispose(); }
	}

	// on the event thread, as a player's pointer: paint marks the button under it
	void press (int x, int y) throws Exception {
		// invokeAndWait runs the calls on the AWT event thread and blocks until they end, so the
		// caller sees their effects.
		EventQueue.invokeAndWait(() -> {
			game.mouseMove(null, x, y);
			game.paint(game.getGraphics());
			game.mouseDown(null, x, y);
		});
	}

	void click (int x, int y) throws Exception {
		press(x, y);
		// Sets threadmode back to 2 after the press, so the game thread stays idle whatever the
		// press changed.
		game.threadmode = 2;
	}

	/**
	 * The grid starts at (221, 22) with cells 27 wide and 29 high, and the click lands near a
	 * cell's middle, e.g. cell (2, 10) gives (287, 325).
	 */
	void clickCell (int gx, int gy) throws Exception { click(221 + gx*27 + 12, 22 + gy*29 + 13); }

	/**
	 * Returns the first block at that cell, or null when none is there; the scan includes index
	 * BallIndex.
	 */
	block at (int gx, int gy) {
		for (int i=0; i<=game.BallIndex; i++) {
			if (game.Balls[i].gridx==gx && game.Balls[i].gridy==gy) return game.Balls[i];
		}
		return null;
	}

	void letters (int gy, String row) {
		// Sets one letter per column from column 0; an empty cell in the row makes at return null
		// and the assignment throws.
		for (int i=0; i<row.length(); i++) at(i, gy).letter = row.substring(i, i+1);
	}

	/**
	 * The tests read state 2 as vanishing and state 4 as a preview block.
	 */
	int count (int state) {
		int n = 0;
		for (int i=0; i<=game.BallIndex; i++) if (game.Balls[i].state==state) n++;
		return n;
	}

	// lets waittime pass and adds preview blocks or pushes, as run() does
	void due (int times) {
		for (int i=0; i<times; i++) {
			// Backdating gametimer by waittime plus 10 ms makes the wait already over, so each
			// call adds a preview block or pushes.
			game.gametimer = System.currentTimeMillis() - game.waittime - 10;
			game.MakeLetters(1, 1);
		}
	}

	// runs UpdateStuff at run()'s pace until nothing vanishes, falls or waits for a rescan
	void settle () throws Exception {
		await(() -> {
			game.UpdateStuff();
			return count(2)==0 && count(3)==0 && game.checkwordsnow==0;
		});
	}

	void await (BooleanSupplier done) throws Exception {
		// The deadline fails the test with "timed out" rather than letting it hang.
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(33);
		}
	}

	boolean found (String line) {
		// Cleared first so that a hit from an earlier call isn't read as a hit in this line.
		game.worddetected = 0;
		game.FindQuick(line, 0, 1);
		return game.worddetected==1;
	}

	@Test
	void startLoadsTheDictionaryAndLevelOneBehindTheTitleScreen () throws Exception {
		open();
		assertEquals(2, game.screen);
		assertTrue(game.word[wordcol.MaxWords-1].startsWith("Z"));
		for (int l : game.LetterLocation) assertNotEquals(-1, l);
		// 27 blocks are three full rows of nine, rows 8 to 10.
		assertEquals(27, game.BallIndex+1);
		for (int i=0; i<=game.BallIndex; i++) {
			block b = game.Balls[i];
			assertTrue(b.gridy>=8 && b.gridy<=10 && b.state==1);
			game.CheckForWord(i);
			assertEquals(0, game.worddetected, "level 1 starts with a word");
		}
	}

	@Test
	void playNowStartsTheGameOnlyFromItsButton () throws Exception {
		open();
		click(100, 100);
		assertEquals(2, game.screen);
		press(250, 315);
		assertEquals(0, game.screen);
		// press leaves threadmode unchanged, so the game thread runs and is awaited until it adds
		// a preview block.
		await(() -> count(4)>0);
	}

	@Test
	void previewRowFillsThenPushesTheBoardUpAndScoresColumns () throws Exception {
		open();
		// With gametimer at now, waittime hasn't passed and MakeLetters must add nothing.
		game.gametimer = System.currentTimeMillis();
		game.MakeLetters(1, 1);
		assertEquals(0, count(4), "a block came before waittime");
		due(9);
		assertEquals(9, count(4));
		// column 0 reads QCA down to the preview row, whose T makes CAT once pushed
		at(0, 8).letter = "Q"; at(0, 9).letter = "C"; at(0, 10).letter = "A"; at(0, 11).letter = "T";
		// The tenth due pushes: 27 board blocks plus 9 preview blocks make 36, and the top row
		// rises to row 7.
		due(1);
		assertEquals(0, count(4));
		assertEquals(36, game.BallIndex+1);
		assertEquals(1, at(0, 7).state);
		assertEquals(3, count(2));
		assertEquals(600, game.score);
		// Each push cuts waittime by a fifteenth: 2000 - 133 = 1867.
		assertEquals(2000 - 2000/15, game.waittime);
	}

	@Test
	void clickOnThePreviewRowDropsItAtOnce () throws Exception {
		play();
		game.mouseMove(null, 300, 360);
		game.MakeLetters(1, 1);
		game.mouseDown(null, 300, 360);
		game.threadmode = 2;
		assertEquals(0, game.bindex);
		assertEquals(36, game.BallIndex+1);
		assertTrue(at(0, 7)!=null && at(8, 10)!=null && at(0, 11)==null);
		// the game thread completes the level while the drop waits for a vanishing block
		game.mouseMove(null, 300, 360);
		due(1);
		// A block still vanishing, with a fresh timer, makes the drop wait; the drop runs on a
		// daemon thread so a hang fails the join instead of the test run.
		at(0, 10).state = 2;
		at(0, 10).timer = System.currentTimeMillis();
		game.blockshave = game.blocksneed;
		Thread drop = new Thread(() -> game.mouseDown(null, 300, 360));
		drop.setDaemon(true);
		drop.start();
		drop.join(5000);
		assertFalse(drop.isAlive(), "the drop never ends");
		assertEquals(2, game.gamestate);
	}

	@Test
	void swapFormingAWordScoresItThenTheBoardFallsAndIsScannedAgain () throws Exception {
		play();
		letters(8, "QQQQQQQQQ");
		letters(9, "DOGQQQQQQ");
		letters(10, "CAQTQQQQQ");
		// The first click selects the cell and a second click on it deselects it.
		clickCell(2, 10);
		assertEquals(1, at(2, 10).selected);
		clickCell(2, 10);
		assertEquals(0, at(2, 10).selected);
		clickCell(2, 10);
		// Swapping columns 2 and 3 turns CAQT into CATQ.
		clickCell(3, 10);
		assertEquals(600, game.score);
		assertEquals("Found CAT", game.recent);
		assertEquals(3, count(2));
		assertEquals("Q", at(3, 10).letter);
		settle();
		// DOG fell into row 10 and the rescan scored it
		assertEquals(1200, game.score);
		assertEquals("Found DOG", game.recent);
		// The six scored blocks are gone: 27 - 6 = 21.
		assertEquals(21, game.BallIndex+1);
	}

	@Test
	void aSwapWaitsForTheGameThreadsRescanToEnd () throws Exception {
		play();
		letters(8, "QQQQQQCAQ");
		letters(9, "QQQQQQQQT");
		letters(10, "CATQQDOGQ");
		CountDownLatch playing = new CountDownLatch(1), release = new CountDownLatch(1);
		// the first word sound holds the game thread inside its rescan of row 10
		game.getblocksound = new AudioClip() {
			public void play () {
				// Only the first sound blocks; later ones return at once.
				if (playing.getCount()==0) return;
				playing.countDown();
				try { release.await(); } catch (InterruptedException e) {}
			}
			public void loop () {}
			public void stop () {}
		};
		game.checkwordsnow = 1;
		game.threadmode = 1;
		playing.await();
		// swapping the T up makes CAT in row 8
		Thread swap = new Thread(() -> {
			for (int gy : new int[] {9, 8}) {
				game.mouseMove(null, 221 + 8*27 + 12, 22 + gy*29 + 13);
				game.mouseDown(null, 221 + 8*27 + 12, 22 + gy*29 + 13);
			}
		});
		swap.start();
		// The short join gives the swap time to reach the game before release lets the rescan
		// finish.
		swap.join(500);
		release.countDown();
		swap.join();
		game.threadmode = 2;
		// CAT and DOG in row 10 plus CAT in row 8 score 600 each, 1800 in all.
		assertEquals(1800, game.score);
	}

	@Test
	void aWordScores100MorePerLetterAndEveryWordInALineScores () throws Exception {
		open();
		letters(8, "QQQQQQQQQ");
		letters(9, "QQQQQQQQQ");
		letters(10, "DOGSQCATQ");
		game.setuplevel = 0;
		game.CheckForWord(at(0, 10).index);
		// DOG and CAT score 600 each and their six blocks count in blockshave, while S at column 3
		// stays in state 1.
		assertEquals(1200, game.score);
		assertEquals(6, game.blockshave);
		assertEquals(1, at(3, 10).state);
	}

	@Test
	void wordsAreFoundAtALinesEdgesButNotAcrossSpacesOrBelowWordmin () throws Exception {
		open();
		assertTrue(found("CATQQQQQQ"));
		assertTrue(found("QQQQQQCAT"));
		assertFalse(found("CA TQQQQQ"));
		assertFalse(found("QQQQQQQQQ"));
		// With wordmin 4 the three-letter CAT no longer counts but DOGS does.
		game.wordmin = 4;
		assertFalse(found("QQQQQQCAT"));
		assertTrue(found("QQQQQDOGS"));
	}

	@Test
	void levelsCompleteThroughTheirTableUpToTheEndScreen () throws Exception {
		play();
		// Each row holds wordmin and blocksneed for levels 1 to 8.
		int table[][] = {{3, 70}, {3, 90}, {3, 110}, {4, 70}, {4, 90}, {4, 110}, {5, 70}, {5, 90}};
		for (int level=1; level<=8; level++) {
			assertEquals(level, game.level);
			assertEquals(table[level-1][0], game.wordmin);
			assertEquals(table[level-1][1], game.blocksneed);
			game.blockshave = game.blocksneed;
			game.UpdateStuff();
			assertEquals(2, game.gamestate);
			click(100, 100);
			assertEquals(level, game.level, "a click within a second loads the next level");
			// Backdating gametimer past one second lets the next click load the next level; after
			// level 8 the end screen, screen 1, follows.
			game.gametimer -= 1001;
			click(100, 100);
		}
		assertEquals(1, game.screen);
	}

	@Test
	void aPushAboveTheTopEndsTheGame () throws Exception {
		play();
		game.MakeBlock(4, 0, 1, 0);
		// Nine dues fill the preview row and the tenth pushes, which with a block at the top of
		// column 4 ends the game in gamestate 3.
		due(10);
		assertEquals(3, game.gamestate);
		assertEquals(null, at(4, -1));
		click(100, 100);
		assertEquals(0, game.screen);
		game.gametimer -= 1001;
		click(100, 100);
		assertEquals(1, game.screen);
	}

	@Test
	void downloadNowHandsBuyurlToTheHostOnlyWhenItIsAnAddress () throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// Parameters with no buyurl, with a non-address and with an address; only the last may
			// reach showDocument.
			for (String[] args : new String[][] {{}, {"buyurl=no address"}, {"buyurl=http://localhost:8000/download.html"}}) {
				open(args);
				game.screen = 1;
				click(100, 100);
				click(250, 350);
			}
		}
		finally { System.setOut(out); }
		// One line only: the address and the _blank target.
		assertEquals("http://localhost:8000/download.html _blank", printed.toString().trim());
	}

	@Test
	void thePointerMapsToTheBoardCellItRaises () throws Exception {
		play();
		// (449 - 221) / 27 = 8 and (296 - 22) / 29 = 9, so this maps to cell (8, 9).
		game.mouseMove(null, 449, 296);
		assertEquals(at(8, 9), at(game.mgridx, game.mgridy));
		game.mouseMove(null, 221, 22);
		assertEquals(0, game.mgridx + game.mgridy);
		game.mouseMove(null, 220, 296);
		assertEquals(-1, game.mgridx);
		game.mouseMove(null, 314, 296);
		// Leaving the component resets both grid coordinates to -1.
		game.mouseExit(null, 600, 296);
		assertEquals(-1, game.mgridx);
		assertEquals(-1, game.mgridy);
	}

}
