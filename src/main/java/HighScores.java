/*
 * Keeps the four best wins ranked by margin (score minus opponent score), stores them in a record
 * store and draws them as a menu. The constructor reads one record of revision 2 into parallel
 * arrays, and then builds the menu: a header, four placeholder rows and a final item. addScore
 * inserts a new win at its rank and pushes the lower ones down. save rewrites the store with the
 * same layout: revision int, then for each slot an int score, an int opponent score and a long
 * time. drawItems replaces a placeholder row with its score and date when both are present.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class HighScores extends Menu {

	/**
	 * The five arrays are parallel and indexed by rank, best first; a slot's entries must always
	 * move together, as addScore moves them.
	 */
	public int[] scores;
	public int[] opponentScores;
	/**
	 * Each label is "score-opponent" text such as "5-2", or null for an empty slot.
	 */
	public String[] scoreLabels;
	/**
	 * Milliseconds since the epoch; 0 for an empty slot.
	 */
	public long[] times;
	public String[] dates;

	private static final int NUM_SCORES = 4;

	public HighScores( Updatable owner ) {

		super( owner );
	
		scores = new int[NUM_SCORES];
		opponentScores = new int[NUM_SCORES];
		scoreLabels = new String[NUM_SCORES];
		times = new long[NUM_SCORES];
		dates = new String[NUM_SCORES];

		for ( int i = 0; i < NUM_SCORES; ++i ) {
		
			scores[i] = 0;
			opponentScores[i] = 0;
			scoreLabels[i] = null;
			times[i] = 0L;
			dates[i] = null;
		}

		{	/* deserialize scores from rms if available */
		
			RecordStore rs = null;
			RecordEnumeration re = null;

			try {

				rs = RecordStore.openRecordStore( "Achkolar", true  );

				// Only the first record enumerated is read; save deletes the whole store before it
				// writes, so the store holds one record.
				re = rs.enumerateRecords( null, null, false );

				if ( re.hasNextElement() ) {
				
					ByteArrayInputStream bais = new ByteArrayInputStream( re.nextRecord() );
					DataInputStream dis = new DataInputStream( bais );

					int revision = dis.readInt();

					// Any other revision leaves every slot empty; a record that is too short
					// throws, and the catch keeps the slots read so far.
					if ( revision == 2 ) {
	
						int score = 0;
						int opponentScore = 0;
						long date = 0L;

						for ( int i = 0; i < NUM_SCORES; ++i ) {
			
							score = dis.readInt();
							opponentScore = dis.readInt();
							date = dis.readLong();

							scores[i] = score;
							opponentScores[i] = opponentScore;
							scoreLabels[i] = formatScore( score, opponentScore );
					
							// A date is set only for a positive winning score, so an empty slot
							// read back as zeros keeps a null date and still draws its
							// placeholder.
							if ( scores[i] > 0 && scores[i] > opponentScores[i] ) {
					
								times[i] = date;
								dates[i] = formatDate( date );
							}
						}
					}
				
					dis.close();
				}

				rs.closeRecordStore();

			} catch ( Exception e ) {
			}
		}

		// Six items: the header, one row per slot and the final item.
		allocate( NUM_SCORES + 2 );

		addItem( "Achkolar", false );
	
		for ( int i = 0; i < NUM_SCORES; ++i )
			addItem( "Bo'sh", false );
	
		addItem( "Orqa", true );

		open( true );
	}

	public final void save() {

		{
			/* delete old record store */
			try {
		
				// The store is deleted first so that the single record is replaced rather than
				// added to; a failure here, for example when no store exists yet, is ignored.
				RecordStore.deleteRecordStore( "Achkolar" );
			
			} catch ( Exception e ) {
			}
		}
	
		/* serialize scores to rms */
		RecordStore rs = null;

		try {

			rs = RecordStore.openRecordStore( "Achkolar", true  );

			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream( baos );

			// Must match the revision the constructor checks, or the saved scores are not read
			// back.
			dos.writeInt( 2 ); /* revision */

			for ( int i = 0; i < NUM_SCORES; ++i ) {

				final int score = scores[i];
				final int opponentScore = opponentScores[i];
				// Empty slots are written as zeros.
				final long date = times[i];
			
				dos.writeInt( score );
				dos.writeInt( opponentScore );
				dos.writeLong( date );
			}

			dos.close();

			rs.addRecord( baos.toByteArray(), 0, baos.size() );
			rs.closeRecordStore();

		} catch ( Exception e ) {
		} 
	}
	
	public final void drawItems( Graphics g ) {
	
		final int offset = 0;
		final int x = width / 2;

		for ( int i = 0; i < labels.length; ++i ) {
	
			// With lineHeight 20, padding 4 and fontHeight 16, row 2 is drawn at 40 + 12 - 8 = 44.
			final int y = offset + lineHeight * i + padding * 2 + padding - fontHeight / 2;

			// selected indexes the selectable array, which gives the item index of the highlighted
			// row.
			if ( selected != -1 && i == selectable[selected] ) {

				g.setColor( colorSelected );
 
				// The highlight bar is drawn only while elapsed is under 250, and the text is then
				// drawn in the background color over the bar.
				if ( elapsed < 250 ) {

					g.fillRoundRect( cornerRadius / 2, y, width - cornerRadius, fontHeight, cornerRadius, cornerRadius );

					g.setColor( colorBackground );
				}
			}
			else {
			
				g.setColor( ( hasHeader && i == 0 ) ? colorHeader : colorSelected );
			}

			/* item 0 is the header, items 1..NUM_SCORES show the stored scores */
			if ( ( i - 1 ) >= 0 && ( i - 1 ) < NUM_SCORES && scoreLabels[i - 1] != null && dates[i - 1] != null ) {
			
				// The score is centered at one sixth of the width and the date at three quarters;
				// with width 240, x is 120, so the two columns are at 40 and 180.
				g.drawString( scoreLabels[i - 1], x / 3, y, Graphics.TOP | Graphics.HCENTER );
				g.drawString( dates[i - 1], x + x / 2, y, Graphics.TOP | Graphics.HCENTER );
			}
			else
				g.drawString( labels[i], x, y, Graphics.TOP | Graphics.HCENTER );
		}
	}

	private static long now() {

		return (new Date()).getTime();
	}

	private static String formatScore( int score, int opponentScore ) {

		return new StringBuffer().append( score ).append( "-" ).append( opponentScore ).toString();
	}

	private static String formatDate( long date ) {

		final Calendar c = Calendar.getInstance();

		c.setTime( new Date( date ) );

		// Calendar months start at 0, so one is added and January prints as 1; the text is
		// month/day/year.
		return new StringBuffer().append( 1 + c.get( Calendar.MONTH ) ).append( "/" ).append( c.get( Calendar.DAY_OF_MONTH ) ).append( "/" ).append( c.get( Calendar.YEAR ) ).toString();
	}

	public final boolean addScore( int score, int opponentScore ) {

		// Rejects ties, losses and scores of zero or below.
		if ( score <= 0 || score <= opponentScore )
			return false;

		boolean added = false;

		// Ranking is by margin, so 7-3 (margin 4) goes above a stored 5-2 (margin 3).
		final int value = score - opponentScore;
	
		for ( int i = 0; i < NUM_SCORES; ++i ) {
		
			// The test is strict, so a win with an equal margin goes below the existing one; an
			// empty slot has margin 0 and is filled by any valid win.
			if ( ( scores[i] - opponentScores[i] ) < value ) {

				// Moves slots i to 2 down by one; the entry in the last slot falls off.
				System.arraycopy( scores, i, scores, i + 1, scores.length - i - 1 );
				System.arraycopy( opponentScores, i, opponentScores, i + 1, opponentScores.length - i - 1 );
				System.arraycopy( scoreLabels, i, scoreLabels, i + 1, scoreLabels.length - i - 1 );
				System.arraycopy( times, i, times, i + 1, times.length - i - 1 );
				System.arraycopy( dates, i, dates, i + 1, dates.length - i - 1 );
			
				scores[i] = score;
				opponentScores[i] = opponentScore;
				scoreLabels[i] = formatScore( score, opponentScore );
				times[i] = now();
				dates[i] = formatDate( times[i] );

				added = true;

				break;
			}
		}

		// false when the margin does not beat any of the four stored entries.
		return added;
	}
}
