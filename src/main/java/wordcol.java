/*
 * Runs a falling-letter word game applet on a board of nine columns of lettered blocks, fed by a
 * preview row that pushes every block up one row each time it fills. init loads images, sounds and
 * the word list, builds the coded dictionary, lays out the first level and starts a thread whose
 * run loop calls MakeLetters, UpdateStuff and repaint, pausing 33 ms between passes, while the
 * mouse handlers swap letters or drop the preview row. Every word check turns a row or column into
 * a string, codes it with ConvertTextToBin and has FindQuick walk it against the dictionary
 * through ScanDictionary. With setuplevel 1 a check only flags a hit; with setuplevel 0 it marks
 * the word's blocks to vanish and scores them. The synchronized methods and the shared fields
 * gamestate, threadmode and screen keep the game thread and the event handlers in step.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

public class wordcol extends Applet implements Runnable
{

	/**
	 * Count of lines ReadWords reads from the word list; it also sizes word, wordnum and wordtree.
	 */
	static final int MaxWords = 79245;
        
	/**
	 * volatile so that the null set by destroy is seen by the run loop on the game thread.
	 */
	volatile Thread gamethread;

	Image offscreenImage;
	Graphics offscr;

	int width;
	int height;

	/**
	 * mgridx and mgridy are the board cell under the mouse, or -1 when the mouse is off the board.
	 */
	int mousex, mousey, mgridx, mgridy;
	int threadmode = 0;

	/**
	 * Blocks are kept packed in slots 0..BallIndex, and BallIndex is -1 when there are none;
	 * RemoveBlock shifts later entries down, so a loop that removes must step its index back.
	 * Block states as used here: 1 settled, 2 matched and vanishing, 3 falling, 4 waiting in the
	 * preview row (row 11).
	 */
	block Balls[];
	int BallIndex = -1;

	particle Particles[];
	int MaxParticles = 200;
	int ParticleIndex = -1;

	String buyurl;
	int score;

	/**
	 * gamestate 1 is play, 2 level complete, 3 game over; gametimer times the wait between preview
	 * blocks during play and the click delay after a level ends.
	 */
	int gamestate = 1, level;
	long gametimer = System.currentTimeMillis();

	/**
	 * blockshave counts vanished blocks against blocksneed; waittime is the pause in ms before the
	 * next preview block.
	 */
	int blocksneed, blockshave, waittime = 2000;
	/**
	 * Drawn y of the progress ball; paint moves it toward its target.
	 */
	int statbally;

	/**
	 * Next preview column to fill, 0 to 8; at 9 the next MakeLetters pushes the rows up and resets
	 * it to 0.
	 */
	int bindex = 0;

	String recent;

	int wordmin;
	/**
	 * setuplevel 1 makes word checks only set worddetected; 0 makes FindQuick mark found blocks as
	 * vanishing and add score.
	 */
	int setuplevel;

	/**
	 * Divides waittime at each push-up, so a larger value slows the speed-up.
	 */
	int subamount = 100;

	Font statfont, smallfont, letterfont;
	Color greencolor;

	/**
	 * 1 while the mouse is over the preview strip during play, 2 while it is over the button on
	 * the title or end screen; mouseDown acts on it.
	 */
	int insidebox = 0;

	String word[] = new String[MaxWords];

	/**
	 * LetterLocation[c] is the first word-list line starting with letter c (0 for A), or -1 if
	 * there is none.
	 */
	int LetterLocation[] = new int[26];

	FontMetrics LetterMetrics;

	/**
	 * Set by FindQuick when a word is found; FindLetter rerolls a letter while it stays 1.
	 */
	int worddetected = 0;

	int screen = 0;

	AudioClip getblocksound;
	AudioClip selectsound;
	AudioClip newblocksound;
	AudioClip endlevelsound;
	AudioClip gameoversound;
	AudioClip popupsound;


	/**
	 * wordnum holds each word's length; wordtree holds its letters coded A=1 to Z=26, with
	 * trailing slots left 0; txttree holds the coded line being scanned.
	 */
	byte wordnum[] = new byte[MaxWords];
	int txttree[] = new int[12];
	/**
	 * wordstart and wordend are the positions of a found word in the scanned line, -1 when none;
	 * wordmove counts the leading letters FindQuick has dropped.
	 */
	int wordstart = -1, wordend = -1, wordmove = 0;

	/**
	 * Set when a falling block lands, so that UpdateStuff rescans the board once all motion stops.
	 */
	int checkwordsnow = 0;

	byte wordtree[][] = new byte[MaxWords][11];

	Image actionScreen, background, mainball;
        Image prevball, statball, afterScreen, beforescreen;
        
public void init()
{
	

// screen -1 makes paint show only this image until the loading below ends and screen becomes 2.
beforescreen = getImage(getCodeBase(),"beforescreen.png");
screen=-1;
repaint();

	// The thread is created here but started only at the end, after the dictionary and the first
	// level exist, since its loop reads both.
	gamethread = new Thread(this);

	mgridx = -1;
	mgridy = -1;
	mousex = 0;
	mousey = 0;
	level = 1;
	score = 0;
	recent = "";
	wordmin = 3;
	BallIndex = -1;
	ParticleIndex = -1;
	setuplevel = 1;
	threadmode = 0;

	buyurl = getParameter("buyurl");


	statfont = new Font ("Verdana", Font.BOLD, 18);
	smallfont = new Font ("Tahoma", Font.BOLD, 12);
	letterfont = new Font ("Arial", Font.BOLD, 20);

	greencolor = new Color(175,225,175);

	LetterMetrics = getFontMetrics (letterfont);

	width = size().width;
	height = size().height;
	offscreenImage = createImage (width, height);
	offscr = offscreenImage.getGraphics();

	Balls = new block[109];
	Particles = new particle[MaxParticles];

	LoadGraphics();

	getblocksound = getAudioClip (getCodeBase(), "getword.wav");
	selectsound = getAudioClip (getCodeBase(), "selectsound.wav");
	newblocksound = getAudioClip (getCodeBase(), "newblock.wav");
	endlevelsound = getAudioClip (getCodeBase(), "endlevel.wav");
	gameoversound = getAudioClip (getCodeBase(), "gameover.wav");
	popupsound = getAudioClip (getCodeBase(), "popup.wav");

	ReadWords ("wordlist.dat");
	// CreateWordTree needs the words read by ReadWords, and LoadLevel needs both, because placing
	// the starting blocks checks their letters against the dictionary.
	CreateWordTree();

	LoadLevel();

	// Title screen with threadmode 2, so the thread only repaints until Play is clicked.
	screen=2;
	threadmode=2;
	gamethread.start();

	
}


public void run (
)
{
	// threadmode gates this loop: 0 adds blocks and animates, 1 (while a click is handled)
	// animates only, and 2 (title screen, level loading) idles.
	while (gamethread!=null) {
		if (threadmode==0) MakeLetters (1,1);
		if (threadmode!=2) UpdateStuff();
		repaint();
		try {
			// The pause also sets the speed of falling blocks and particles, which move a fixed
			// step per pass.
			Thread.sleep(33);
		}
		catch (InterruptedException e) {}
	}
}

// destroy ends the game thread's loop.
public void destroy()
{
	gamethread = null;
}

// paint, mouseDown, MakeLetters and UpdateStuff share the blocks and the scan buffers, so they
// hold the applet's lock in turn.
public synchronized void paint (Graphics g)
{
	// screen: -1 shows the loading image, 2 the title screen with its Play button, 0 the game, 1 the
	// end screen over the board.
	if (screen==-1)
	{
	g.drawImage (beforescreen, 0, 0, this);
	}
	else if (screen!=-1 && screen!=2)
	{
	offscr.drawImage (background, 190, 0, this);
	offscr.drawImage (actionScreen, 0, 0, this);

	offscr.setColor(greencolor);

	offscr.setFont (statfont);
	// Score padded to ten digits, e.g. 600 becomes 0000000600.
	offscr.drawString (AddZeros(String.valueOf(score), 10), 34, 234);

	// The clip keeps a long found-word message inside the panel box; it is reset so that later
	// drawing is not cut off.
	offscr.setClip(29, 152, 142, 21);
	offscr.drawString (recent, 34, 169);
	offscr.setClip(0, 0, width, height);


	offscr.drawImage (statball, 181, statbally-6, this);

	// The target rises with progress: 35 of 70 blocks gives 378 - 0.5*367 = 194.5. statbally
	// climbs one pixel per paint toward it and is never drawn above 11.
	float targetY = 378 - ((float)blockshave/blocksneed)*367;

	if (statbally>targetY) statbally--;
	if (statbally<11) statbally = 11;

	offscr.drawString (String.valueOf(level), 92, 303);

	offscr.setFont (smallfont);
	// A, B and C are always green; D turns green from wordmin 4 and E at wordmin 5, otherwise they
	// are black.
	offscr.drawString ("A",160,314);
	offscr.drawString ("B",160,329);
	offscr.drawString ("C",160,344);
	offscr.setColor (Color.black);
	if (wordmin>=4) offscr.setColor(greencolor);
	offscr.drawString ("D",160,359);
	offscr.setColor (Color.black);
	if (wordmin==5) offscr.setColor(greencolor);
	offscr.drawString ("E",160,374);

	DrawLetters();
	DrawParticles();

	if (gamestate==2)
	{
		offscr.setColor (Color.black);
		offscr.fillRect (150, 180, 200, 40);
		offscr.setColor (greencolor);
		offscr.drawRect (150, 180, 200, 40);
		// Levels 3 and 6 are the last before LoadLevel raises wordmin, so their message announces
		// the new minimum.
		if (level==3 || level==6)
		{
			if (level==3)
			{
		offscr.setFont (smallfont);
		offscr.setColor (greencolor);
		offscr.drawString ("Level Complete", 205, 195);
		offscr.drawString ("Next Level: 4 Letter Minimum", 163, 210);
			}
			else if (level==6)
			{
		offscr.setFont (smallfont);
		offscr.setColor (greencolor);
		offscr.drawString ("Level Complete", 205, 195);
		offscr.drawString ("Next Level: 5 Letter Minimum", 163, 210);
			}
        }
        else
        {
        offscr.setFont (smallfont);
        offscr.setColor (greencolor);
        offscr.drawString ("Level Complete", 205, 205);
        }
	}
	if (gamestate==3)
	{
	offscr.setColor (Color.black);
	offscr.fillRect (150, 180, 200, 40);
	offscr.setColor (greencolor);
	offscr.drawRect (150, 180, 200, 40);
	offscr.setFont (smallfont);
	offscr.setColor (greencolor);
	offscr.drawString ("Game Over", 215, 205);
	}

	if (screen==1)
	{
	// insidebox is recomputed on each paint from the mouse position; this is how mouseDown knows
	// the button was under the cursor.
	insidebox = 0;
	offscr.drawImage (afterScreen, 0, 0, this);
	if (mousex>=150 && mousex<=350 && mousey>=320 && mousey<=380)
	{
	offscr.setColor(Color.black);
	offscr.fillRect(150, 320, 200, 60);
	offscr.setColor(Color.white);
	offscr.drawString("Download Now!", 200, 355);
	offscr.drawRect(150, 320, 200, 60);
	insidebox = 2;
	}
	else
	{
	offscr.setColor(Color.black);
	offscr.drawRect(150, 320, 200, 60);
	offscr.drawString("Download Now!", 200, 355);
	}
	}
	g.drawImage (offscreenImage, 0, 0, this);


	}

	else
	{
		insidebox = 0;
		offscr.drawImage (beforescreen, 0, 0, this);
		if (mousex>=200 && mousex<=300 && mousey>=300 && mousey<=330)
		{
		offscr.setColor(Color.black);
		offscr.fillRect(200, 300, 100, 40);
		offscr.setColor(Color.white);
		offscr.drawString("Play Now!", 220, 325);
		offscr.drawRect(200, 300, 100, 40);
		insidebox = 2;
		}
		else
		{
		offscr.setColor(Color.black);
		offscr.drawRect(200, 300, 100, 40);
		offscr.drawString("Play Now!", 220, 325);
		}
	g.drawImage (offscreenImage, 0, 0, this);	
	}

}

/**
 * Calling paint directly skips AWT's default clearing in update, so each full off-screen frame
 * replaces the old one with no blank flash.
 */
public void update (Graphics g)
{
	paint (g);
}







/**
 * Resetting to -1 drops hover highlights, the hovered cell and the button states once the mouse
 * leaves.
 */
public boolean mouseExit (Event evt, int x, int y) {
	mousex = -1;
	mousey = -1;
	mgridx = -1;
	mgridy = -1;
	return true;
}

public synchronized boolean mouseDown (Event evt, int x, int y)
{
	int good = 0, i;

	URL url = null;

	if (screen==2)
	{
	
	// Play: threadmode 0 starts block generation, and gametimer restarts the wait before the first
	// preview block.
	if (insidebox==2)
	{
	screen=0;
	insidebox=0;
	threadmode=0;
	gametimer = System.currentTimeMillis();
	}
	return true;

	}

	// buyurl comes from the applet parameter; if it does not parse as a URL, the click does
	// nothing.
	if (screen==1 && insidebox==2)
	{
		good = 1;
		try {
			url = new URL(buyurl);
		}
		catch (Exception e) {
		good = 0;
		}
		if (good==1) getAppletContext().showDocument(url, "_blank");
		return true;
	}

	// threadmode 1 keeps the game thread from adding blocks while this handler changes them.
	threadmode = 1;

	if (gamestate==2) {
	// Only a click more than a second after the level ended moves to the next level.
	if ((System.currentTimeMillis()-gametimer)>1000) {
		threadmode=2;
		level++;

		// After level 8 the end screen shows and threadmode stays 2, so the thread only repaints.
		if (level>=9) {
		screen=1;
                return true;
		}
		LoadLevel();
		gamestate=1;
	}
	threadmode = 0;
	return true;
	}
	else if (gamestate==3) {
	if ((System.currentTimeMillis()-gametimer)>1000) {
		screen=1;
	}
	threadmode = 0;
	return true;
	}
	// clicking the preview row drops the whole row at once
	if (insidebox==1)
	{
		// Pulling gametimer back past waittime lets each MakeLetters call add the next preview
		// block, until the row is pushed up and bindex wraps to 0, or the level ends. MakeLetters
		// adds nothing while a block falls or vanishes; wait lets the thread run UpdateStuff
		// meanwhile, because threadmode is 1.
		do {
			gametimer = System.currentTimeMillis()-waittime-10;
			MakeLetters(1,0);
			try { wait(1); } catch (InterruptedException e) {}
		}
		while (bindex!=0 && gamestate==1);

		gametimer = System.currentTimeMillis();
		threadmode=0;
		return true;
	}

	// Finds the settled block under the mouse during play; clicking a selected block again
	// unselects it.
	i=0;
	while (i<=BallIndex) {
		if (gamestate==1 && Balls[i].gridx==mgridx && Balls[i].gridy==mgridy && Balls[i].state == 1) {
			selectsound.play();
			Balls[i].selected = 1 - Balls[i].selected;
			if (Balls[i].selected==1) {
			// swap letters with the other selected block, if any
			for (int j=0;j<=BallIndex;j++) {
				if (Balls[i].index != Balls[j].index && Balls[j].selected==1 && Balls[j].state == 1) {
					String templ = Balls[j].letter;
					Balls[j].letter = Balls[i].letter;
					Balls[i].letter = templ;
					Balls[i].selected = 0;
					Balls[j].selected = 0;
					// setuplevel 0 makes both checks score any word the swap completes; it is set
					// back to 1 for later letter placement.
					setuplevel = 0;
					CheckForWord(j);
					CheckForWord(i);
					setuplevel = 1;
					break; }
			}
		}
		break; }
		i++;
	}
        
	threadmode = 0;

	return true;

}

public boolean mouseDrag (java.awt.Event evt, int x, int y)
{
	return true;
}

public boolean mouseMove (java.awt.Event evt, int x, int y)
{

	mousex = x;
	mousey = y;

	mgridx = -1;
	mgridy = -1;
	// Board cells are 27 by 29 pixels from (221, 22): mouse (300, 100) gives cell (79/27, 78/29) =
	// (2, 2).
	if (mousex>=221 && mousex<=482 && mousey>=22 && mousey<=375) {
		mgridx = mousex - 221;
		mgridy = mousey - 22;
		mgridx = mgridx / 27;
		mgridy = mgridy / 29;
	}

	return true;
}

public void LoadGraphics()
{
	actionScreen = getImage(getCodeBase(),"actionscreen.png");
	background = getImage(getCodeBase(),"background1.png");
	mainball = getImage(getCodeBase(),"javaball.png");
	prevball = getImage(getCodeBase(),"javaprevball.png");
	statball = getImage(getCodeBase(),"javastatball.png");
	afterScreen = getImage(getCodeBase(),"afterscreen.png");
}

public void LoadLevel() {

	int i = 0, j, k;

	k = 0;
	// k stays 0: each RemoveBlock(0) shifts the rest down and lowers BallIndex, so the loop
	// empties the list; the particle loop works the same way.
	while (k<=BallIndex) {
		RemoveBlock(k);
	}

	k = 0;
	while (k<=ParticleIndex) {
		RemoveParticle(k);
	}

	threadmode = 0;


		setuplevel = 1;
		blockshave = 0;
		blocksneed = 0;

		waittime = 2000;
		bindex = 0;
		subamount = 100;

		statbally = 378;

		recent = "";

		// Fills rows 8 to 10 with 27 settled blocks; checkWords 1 makes FindLetter reroll letters
		// that would already form a word.
		for (i=8;i<11;i++) {
			for (j=0;j<=8;j++) {
				MakeBlock(j,i,1, 1);
			}
		}

		// Each band of three levels sets the minimum word length and restarts the targets: level 1
		// needs 70 blocks with subamount 15, level 5 needs 90 with 16, and level 8 needs 90 with
		// 18.
		if (level<=3) {
		wordmin = 3;
		blocksneed = (level * 20) + 50;
		subamount = 16 - level;
			if (subamount<3) subamount = 3;
		}
		else if (level>3 && level<=6) {
		wordmin = 4;
		blocksneed = ((level - 3) * 20) + 50;
		subamount = 18 - (level - 3);
			if (subamount<3) subamount = 3;
		}
		else if (level>6 && level<=9) {
		wordmin = 5;
		blocksneed = ((level - 6) * 20) + 50;
		subamount = 20 - (level - 6);
			if (subamount<3) subamount = 3;
		}
		gamestate = 1;
		gametimer = System.currentTimeMillis();



}

// remembers the first dictionary line for each starting letter
public void GetLetterLine (int n) {
	int letter = word[n].toUpperCase().charAt(0) - 65;
	if (LetterLocation[letter]==-1) LetterLocation[letter] = n;
	return;
}

public void CheckForWord(int i)
{

	worddetected = 0;

	String rowletters = "", columnletters = "";
	int gx, gy, j, k;

	int found, lastrow;

	found = 0;
	lastrow = 0;

	gx = Balls[i].gridx;
	gy = Balls[i].gridy;

	rowletters = "";
	columnletters = "";

	// Row text is always 9 characters, one per column, with a space for an empty cell; settled and
	// preview blocks count, falling or vanishing ones do not.
	for (j=0;j<=8;j++) {
		found = 0;
		for (k=0;k<=BallIndex;k++) {
			if (Balls[k].gridy==gy && Balls[k].gridx==j && (Balls[k].state == 1 || Balls[k].state == 4)) {
				rowletters = rowletters + Balls[k].letter;
				found = 1;
				break;
			}
		}

		if (found==0) {
			rowletters = rowletters + " ";
		}
	}

	// A preview block sits in row 11, so its column text takes 12 characters instead of 11.
	lastrow = 10;
	if (Balls[i].state==4) lastrow = 11;

	found = 0;
	for (j=0;j<=lastrow;j++) {
		found = 0;
		for (k=0;k<=BallIndex;k++) {
			if (Balls[k].gridx==gx && Balls[k].gridy==j && (Balls[k].state == 1 || Balls[k].state == 4)) {
				columnletters = columnletters + Balls[k].letter;
				found = 1;
				break;
			}
		}

		if (found==0) {
			columnletters = columnletters + " ";
		}
	}

	// worddetected was cleared at the start, so after both calls it tells the caller whether
	// either line holds a word.
	FindQuick(rowletters, gy, 1);
	FindQuick(columnletters, gx, 2);

	return;
}

// returns the next candidate word index, or -1 when none is left or a whole word was found
public int ScanDictionary (int i, int txtindex)
{
int j, k;




int MatchCount;


// From word i onward, compares each word's first txtindex+1 coded letters with txttree; MatchCount
// ends at txtindex only when all of them match.
for (j=i;j<MaxWords;j++) {

	MatchCount = -1;

	for (k=0; k<=txtindex; k++) {

	if (wordtree[j][k]==txttree[k]) MatchCount  = MatchCount+1;
	else {

	// A dictionary letter above the line's letter at any compared position ends the scan with -1.
	if (wordtree[j][k]>txttree[k]) return -1;

	}
	}

	if (MatchCount==txtindex) {
	// The prefix is a whole word when its length, txtindex+1, equals the word's length, and it
	// counts only if it has at least wordmin letters. E.g. for line CATS with wordmin 3, txtindex
	// 2 matches CAT, so wordstart=wordmove and wordend=wordmove+2.
	if (txtindex == wordnum[j]-1 && wordnum[j]>=wordmin) {



				if (setuplevel==0) {

				// Adding 64 turns the codes back into letters for the Found message, which is
				// shown only when the word scores.
				char CharFound[] = new char[txtindex+1];
				for (k=0; k<=txtindex; k++) {
				CharFound[k]=(char) txttree[k];
				CharFound[k]+=64;
				}
				recent = "Found " + new String(CharFound);
						getblocksound.play();
				}
			wordstart = wordmove;
			wordend = wordmove + wordnum[j] - 1;
			return -1;
	}
	// A matching prefix that is not yet a whole word returns j, so the next call, with one more
	// letter, resumes from this word.
	return j;
	}

}


return -1;
}

public void FindQuick (String text, int wline, int orient)
{
	int k;
	int wlen, index = 0;
	if (gamestate==2) return;
	ConvertTextToBin(text);
	wlen = text.length();
	// Lines over 12 characters do not fit txttree and are skipped.
	if (wlen>12) return;
	if (wlen<=0) return;
	// For each start position the prefix grows one letter at a time through ScanDictionary. When
	// it fails, any found word is handled and the line shifts left: by the word's length after a
	// hit, by one letter otherwise.
	wordmove = 0;
	wordstart = -1;
	wordend = -1;
		int txtindex = 0;
		index = 0;
		do
		{
			// -32 is a space
			if (txttree[0]!=-32)
			{
				if (txtindex==0)
				{
				// Codes below 1 are -1 padding or 0 fill from shifting, meaning no letters remain.
				if (txttree[0]<1) return;
				// Starts at the first word with this initial, and txtindex 1 compares two letters
				// on the first call.
				index = LetterLocation[txttree[0]-1];
				txtindex=1;
				}
				index = ScanDictionary(index, txtindex);
			}
			else {
				index=-1;
			}

			if (index==-1)
			{
			int t,addto;
			addto = 1;
			if (wordstart!=-1)
			{
				worddetected = 1;
				if (setuplevel==0)
				{
					t = 1;
					if (orient==1) {
					for (k=0; k<=BallIndex;k++) {
						if (Balls[k].gridy==wline && Balls[k].gridx>=wordstart && Balls[k].gridx<=wordend) {
							// Blocks score 100, 200, 300 and so on in the order found, so a
							// three-letter word adds 600. Each block counts toward blockshave, and
							// state 2 with its timer makes UpdateStuff remove it after 500 ms.
							score = score + (100*t);
							t++;
							blockshave ++;
							Balls[k].state = 2;
							Balls[k].timer = System.currentTimeMillis();
						}
					}
					}
					else {
					for (k=0; k<=BallIndex;k++) {
						if (Balls[k].gridx==wline && Balls[k].gridy>=wordstart && Balls[k].gridy<=wordend) {
							score = score + (100*t);
							t++;
							blockshave ++;
							Balls[k].state = 2;
							Balls[k].timer = System.currentTimeMillis();
						}
					}
					}
				}
				addto = wordend - wordstart + 1;
				wordstart = -1;
				wordend = -1;
				// In detect-only mode one hit is enough, so the scan stops.
				if (setuplevel==1) break;
			}
			// drop the consumed letters from the front of the line
			for (k=1; k<=addto; k++) {
				for (t=1; t<=wlen; t++)
				{
					if (t<wlen) txttree[t-1] = txttree[t];
					else txttree[t-1] = 0;
				}
				wlen--;
				wordmove++;
			}
			txtindex = 0;
			}
			else if (index!=-1)
			{
				txtindex++;
				// The prefix reached the end of the remaining line without a whole word, so one
				// letter is dropped and the scan restarts at the next position.
				if (txtindex==wlen)
				{
				int t;
				for (t=1; t<=wlen; t++)
				{
					if (t<wlen) txttree[t-1] = txttree[t];
					else txttree[t-1] = 0;
				}
				wlen--;
				wordmove++;
				txtindex = 0;
				}
			}

		} while (wlen>0);
		

	return;
}

public synchronized void UpdateStuff( ) {

	int i, k, p;

	i = 0;
	while (i<=BallIndex) {

		if (Balls[i].state == 3) {
			// Falling blocks move 5 pixels per pass until they reach their row's y, 22 + gridy*29,
			// and then settle.
			Balls[i].y = Balls[i].y + 5;
			if (Balls[i].y>=(22 + (Balls[i].gridy * 29))) {
				Balls[i].y = (22 + (Balls[i].gridy * 29));
				Balls[i].state = 1;
				checkwordsnow = 1;
			}
		}
		if (Balls[i].state == 2) {
			// After 500 ms a vanishing block drops the blocks above it one row, bursts into
			// particles and is removed; i-- revisits the slot that the next block shifted into.
			if ((System.currentTimeMillis() - Balls[i].timer > 500)) {
				SetBlockTransition(i);
				CreateParticleSet (i, 25);
				RemoveBlock(i);
				i--;
			}
		}

		i++;

	}

	// Reaching the target ends the level; gametimer now times the one-second click delay in
	// mouseDown.
	if (gamestate==1 && blockshave>=blocksneed) {
			endlevelsound.play();
			gamestate=2;
			gametimer = System.currentTimeMillis();
	}


	p = 0;
	while (p<=ParticleIndex) {
		Particles[p].move();
		// A particle is removed once its life reaches 0 or it leaves x 0 to 500, with p-- for the
		// shifted slot.
		if (Particles[p].life<=0 || Particles[p].x<0 || Particles[p].x>500) {
			RemoveParticle (p);
			p--;
		}
		p++;
	}

	if (checkwordsnow==1) {
	i=0;
	int found=0;

	for (k=0; k<=BallIndex;k++) {
		if (Balls[k].state == 3 || Balls[k].state==2) { i = 1;break; }
	}

	// only rescan the board once nothing is falling or vanishing
	if (i==0) {

	String rowletters = "", columnletters = "";
	int j;

	// setuplevel 0 makes words formed by landed blocks be marked and scored, so chains score too;
	// checkwordsnow stays set until a pass finds nothing moving.
	setuplevel = 0;


	// Rows 0 to 10 and columns 0 to 8 cover the board without the preview row. Only settled blocks
	// count, so blocks marked by the row pass become gaps for the column pass.
	for (i=0; i<=10;i++) {
		rowletters = "";
		for (j=0; j<=8; j++) {
		found=0;
			for (k=0; k<=BallIndex;k++) {
				if (Balls[k].gridy==i && Balls[k].gridx==j && Balls[k].state == 1) {
					rowletters = rowletters + Balls[k].letter;
					found = 1;
					break;
				}
			}
			if (found==0) {
				rowletters = rowletters + " ";
			}
		}
		FindQuick (rowletters, i, 1);
	}

	for (i=0; i<=8;i++) {
		columnletters = "";
		for (j=0; j<=10; j++) {
		found=0;
			for (k=0; k<=BallIndex;k++) {
				if (Balls[k].gridx==i && Balls[k].gridy==j && Balls[k].state == 1) {
					columnletters = columnletters + Balls[k].letter;
					found = 1;
					break;
				}
			}
			if (found==0) {
				columnletters = columnletters + " ";
			}
		}
		FindQuick (columnletters, i, 2);
		}


		setuplevel = 1;
		checkwordsnow = 0;

		}
	}

	return;

}

public void CreateWordTree( ) {

	int i,j;
	String tempstring;

	for (i=0; i<MaxWords; i++) {
		
		tempstring = word[i].toUpperCase();

		// Subtracting 64 codes 'A' as 1 and 'Z' as 26; slots past the end of the word stay 0.
		for (j=1;j<=tempstring.length();j++) {  
			wordtree[i][j-1] = (byte) (tempstring.charAt(j-1)-64);

		}
	}

	return;

}

public void ConvertTextToBin( String text ) {

	String upper = text.toUpperCase();
	int j, t;

	// Unused slots become -1, and a space codes as 32-64 = -32; e.g. "CAT " gives 3, 1, 20, -32
	// and then -1s.
	for (t=0; t<=11; t++) {
		txttree[t] = -1;
	}
	
	for (j=1;j<=upper.length();j++) {
		if (j<=12) {
		t = (upper.charAt(j-1)) - 64;
		txttree[j-1] = t;
		}
	}
	return;
}


public void ReadWords (String filename)
{

	int i;
	String curword;

	DataInputStream f;
	URL url;

	try {

	url = new URL(getCodeBase(),filename);
	f = new DataInputStream(url.openStream());
	// Reset before reading, so that GetLetterLine keeps only the first line for each letter.
	for (i=0; i<=25; i++) { LetterLocation[i] = -1; }
	for (i=0; i<MaxWords; i++) {
		curword = f.readLine();
		word[i] = curword;
		GetLetterLine(i);
		// The length is stored as a byte, the count ScanDictionary compares with the prefix
		// length.
		wordnum[i] = (byte) curword.length();
	}
	f.close();
	}
	catch (IOException e) { e.printStackTrace(); }
}

public synchronized void MakeLetters (int checkWords, int keydown)
{

	int j,i,k;

	if (gamestate==2) return;
	if (gamestate==3) return;

	// Nothing happens until waittime ms have passed since gametimer, and then only when no block
	// is falling or vanishing.
	if ((System.currentTimeMillis()-gametimer) > waittime)
	{

		int stillmoving = 0;
		int bi =0;

		for (bi=0;bi<=BallIndex;bi++) {
			if (Balls[bi].state==2 || Balls[bi].state==3) { stillmoving=1;break; }
		}

		if (stillmoving==0) {

		if (bindex<=8) {

			setuplevel = 1;

			if (keydown==1) newblocksound.play();

			// A new preview block goes in column bindex, row 11, and is drawn at y 349, below the
			// board.
			j = MakeBlock(bindex,11,4,checkWords);

			if (j!=-1) {
			Balls[j].x = 221 + (Balls[j].gridx * 27);
			Balls[j].y = 349;
			bindex++;
			gametimer=System.currentTimeMillis();
			}

		}
		else {

			// preview row is full: push every block up one row

			popupsound.play();

			// Each block rises one row, and preview blocks become settled. A block pushed to row
			// -1 ends the game and is removed, with i-- because removal shifts the list.
			for (i=0; i<=BallIndex;i++) {
				Balls[i].gridy--;
				Balls[i].x = 221 + (Balls[i].gridx * 27);
				Balls[i].y = 22+ (Balls[i].gridy * 29);
				if (Balls[i].state == 4 ) { Balls[i].state = 1; }
				if (Balls[i].gridy==-1) {
				if (gamestate==1)
				{
					gamestate=3;
					gameoversound.play();
				}
				RemoveBlock(i); i--; }
			}

			gametimer=System.currentTimeMillis();

			int foundat;

			String testword = "";

			// Every column is rescanned with setuplevel 0, so words formed by the rising blocks
			// score.
			setuplevel = 0;
                        for (i=0;i<=8;i++) {
				testword = "";
				for (j=0; j<=10;j++) {
					foundat = 0;
					for (k=0;k<=BallIndex;k++) {
					if (Balls[k].gridx==i && Balls[k].gridy==j) { testword = testword + Balls[k].letter; foundat=1;break; }
					}
					if (foundat==0) { testword = testword + " "; }
					}
					FindQuick(testword,i,2);
					}
					setuplevel=1;

			// The delay shrinks by 1/subamount at each push: 2000 with subamount 15 becomes
			// 2000-133 = 1867, and it never goes below 200.
			waittime = waittime - (waittime / subamount);
			if (waittime<200) waittime=200;
			bindex=0;
			gametimer=System.currentTimeMillis();
		}
		}
	}

	// Only the game thread's call (keydown 1) sets the preview hover; the preview-row click loop
	// passes 0 and clears it.
	insidebox = 0;
	if (keydown==1) {
		if (mousey>346 && mousey<375 && mousex>200 && mousex<481) {
		insidebox = 1;
		}
	}

	return;



}

public void SetBlockTransition(int j)
{
	int k;

	for (k=0;k<=BallIndex;k++) {
		// Blocks above in the same column move down one cell; settled ones become falling so
		// UpdateStuff animates them, and their selection is dropped. Removing a column word this
		// way lowers the blocks above it by the word's length.
		if (Balls[k].gridx == Balls[j].gridx && Balls[k].gridy < Balls[j].gridy) {
			Balls[k].gridy ++;
			Balls[k].selected = 0;
			if (Balls[k].state==1) Balls[k].state=3;
		}
	}

	return;

}

public String AddZeros (String number, int digits) {
	// Strings already at or over digits characters come back unchanged.
	int j = digits - number.length();
	for (int h = 1; h<=j; h++) {
		number = "0" + number;
	}
	return number;
}

public int RandInt (int fr, int to)
{
	// The result runs from fr to to-1: RandInt(1,6) gives 1 to 5.
	return fr + (int) ((to-fr)*(Math.random()));
}

public void FindLetter (int j, int checkWords)
{


	worddetected = 0;

	int theletter, range = 1, vowels = 0;

	char k = 0;

	// favour vowels for new preview blocks when the board has few of them
	if (Balls[j].state==4) {
		for (int q=0;q<=BallIndex;q++) {
			if (Balls[q].letter!=null) k = Balls[q].letter.charAt(0);
			if (k=='A' || k=='E' || k=='I' || k=='O' || k=='U') vowels++;
		}
		// With range 5, RandInt(1,5) yields 1 to 4, so a quarter of picks are any letter and the
		// rest are vowels; with range 1 every pick is any letter.
		if (vowels<8) range = 5;
	}

	int tries = 0;

	do {
		if (RandInt(1,range)==1) {
			// 65 to 91 covers 'A' to one past 'Z'. 91 becomes 'S', and V to Z, K and Q are redrawn
			// once from 'A' to 'Y', which makes them rarer.
			theletter = RandInt(65,92);
			if (theletter>90) theletter = 83;
			if (theletter>85 || theletter==75 || theletter==81) {
				theletter = RandInt(65,90); }
		}
		else {
			theletter = RandInt(1,6);
			if (theletter==1) theletter=65;
			else if (theletter==2) theletter=69;
			else if (theletter==3) theletter=73;
			else if (theletter==4) theletter=79;
			else if (theletter==5) theletter=85;
		}
		Balls[j].letter = String.valueOf((char) theletter);
		if (checkWords==1) CheckForWord(j);
		tries++;
		// After more than 20 rerolls the last letter is kept, even if it forms a word.
		if (tries>20 && worddetected==1)
		{
			worddetected=0;
			break;
		}
	} while (worddetected==1);
	worddetected=0;
	Balls[j].x = 221 + (Balls[j].gridx * 27);
	Balls[j].y = 22+ (Balls[j].gridy * 29);
	return;
}


public void DrawLetters()
{
	int i;


	int offp;

	offscr.setFont (letterfont);

	for (i=0;i<=BallIndex;i++) {

	offp = 0;

	// Hovered or selected blocks during play, and the preview row while its strip is hovered, are
	// drawn one pixel down and to the right.
	if (gamestate==1 && ((Balls[i].gridx==mgridx && Balls[i].gridy==mgridy) || Balls[i].selected==1)) offp=1;
	if (Balls[i].state==4 && insidebox==1) offp=1;

	offscr.setColor (Color.black);

	if (Balls[i].state!=4) offscr.drawImage (mainball, (int) (Balls[i].x)+offp, (int) (Balls[i].y)+offp, this);
	else offscr.drawImage (prevball, (int) (Balls[i].x)+offp+3, (int) (Balls[i].y)+offp+3, this);


		if (Balls[i].selected==1) offscr.setColor (Color.yellow);
		if (Balls[i].state==2) offscr.setColor(Color.red);

		int letterwidth = LetterMetrics.stringWidth (Balls[i].letter);

		// x+12 minus half the letter's width centres the letter; the baseline is 21 pixels below
		// the block's top.
		offscr.drawString (Balls[i].letter, (int) (Balls[i].x)+12-(letterwidth / 2)+offp, (int) (Balls[i].y)+21+offp);

	}

}

public void DrawParticles() {

	int i;

	offscr.setColor (Color.yellow);

	for (i=0;i<=ParticleIndex;i++) {
		offscr.fillRect ((int) (Particles[i].x), (int) (Particles[i].y), 2, 2);
	}

}

public void CreateParticleSet (int refBlock, int gap) {

	int i;
	int z;

	// With gap 25 this makes 15 particles at 0, 25 ... 350 degrees, each moving 5 pixels per pass
	// from the block's centre; it stops early once the MaxParticles pool is full.
	for (i=0; i<=360; i+=gap) {
		z = MakeParticle();
		if (z!=-1) {
		Particles[z].x = Balls[refBlock].x + 12.5F;
		Particles[z].y = Balls[refBlock].y + 13;
		Particles[z].xf = 5 * (float) Math.cos( ((double) i) / 180 * Math.PI);
		Particles[z].yf = 5 * (float) Math.sin( ((double) i) / 180 * Math.PI);
		Particles[z].life = 100;
		}
		else {
			break;
		}
	}

}


public int MakeBlock (int x, int y, int type, int checkWords) {

	// Columns past 8 are refused with -1. Otherwise the block is appended, its index matches its
	// slot, and FindLetter picks its letter and pixel position.
	if (x > 8) return -1;

	BallIndex++;
	Balls[BallIndex] = new block(x, y, type);
	Balls[BallIndex].index = BallIndex;
	FindLetter(BallIndex, checkWords);

	return BallIndex;

}

public void RemoveBlock (int p) {

	int v;

	Balls[p] = null;

	// Later blocks shift down one slot and take their new index, keeping slots 0..BallIndex
	// packed.
	for (v=p; v<BallIndex; v++) {
		if (v<BallIndex) {
			Balls[v] = Balls[v+1];
			Balls[v].index = v;
		}
	}

	Balls[BallIndex] = null;
	BallIndex--;

}

public int MakeParticle () {

	ParticleIndex++;
	// When the pool is full, the count is restored and -1 is returned.
	if (ParticleIndex>=MaxParticles) {
		ParticleIndex--;
		return -1;
	}

	Particles[ParticleIndex] = new particle();
	Particles[ParticleIndex].index = ParticleIndex;

	return ParticleIndex;

}

public void RemoveParticle (int p) {

	int v;

	Particles[p] = null;

	// Same compaction as RemoveBlock: later particles shift down and take their new index.
	for (v=p; v<ParticleIndex; v++) {
		if (v<ParticleIndex) {
			Particles[v] = Particles[v+1];
			Particles[v].index = v;
		}
	}

	Particles[ParticleIndex] = null;
	ParticleIndex--;

}

}
