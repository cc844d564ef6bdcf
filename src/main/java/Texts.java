/**
 * Keeps the game's on-screen strings in one fixed array and hands them out by numeric ID through a
 * static lookup, so callers refer to texts by the index noted beside each entry.
 */
public final class Texts {

	/**
	 * Each entry's position is its text ID, so inserting or removing an entry shifts every later
	 * ID; the two "Exit" entries at 5 and 36 are distinct IDs.
	 */
	private final static String[] texts={
		//0
		"Ok",
		//1
		"Continue",
		//2
		"New Game",
		//3
		"Options",
		//4
		"Highscores",
		//5
		"Exit",
		//6
		"Deep Forest World",
		//7
		"Dark Swamp World",
		//8
		"Icy Peak World",
		//9
		"Back",
		//10
		"Sound",
		//11
		"On",
		//12
		"Off",
		//13
		"Controls",
		//14
		"Help",
		//15
		"Jump",
		//16
		"Walk",
		//17
		"Down",
		//18
		"Punch",
		//19
		"Kick Jump",
		//20
		"About",
		//21
		"Shoot",
		//22
		"Run",
		//23
		"Level",
		//24
		"Japan, 1471, while the Onin War Lords were fighting, it was a battle without mercy. Ninjack from the Ouchi Clan is looking for Liya, his beloved, kidnapped by his sworn enemy, the Hosawa Clan.",
		//25
		"It's a highscore!",
		//26
		"No highscore...",
		//27
		"Congratulations!",
		//28
		"You have to find the key to open the door.",
		//29
		"You win points by finding treasure and gold as well as by killing enemies.",
		//30
		"Earn an additional life each time you score",
		//31
		"points.",
		//32
		"Take a potion only when your life is low.",
		//33
		"You can make a diagonal jump if you press jump quickly after go right or left.",
		//34
		"You are dead!",
		//35
		"Resume",
		//36
		"Exit",
		//37
		"Ninjack is now with his beloved Liya",
		//38
		"Thank you for playing!",
		//39
		"Score",
		//40
		"Game Over !",
		//41
		"Locked",

	};

	/**
	 * There is no range check: any ID outside 0 to 41 throws ArrayIndexOutOfBoundsException.
	 */
	public final static String getText(int textID){

		// For example, getText(9) returns "Back" and getText(40) returns "Game Over !".
		return texts[textID];

	}
}
