/*
 * Handles the database setting on MISC records. It resolves DATABASE, or failing that a fixed file
 * name inside DATABASE_DIRECTORY, relative to the file being parsed. It checks that the file
 * exists and asks the user through Swing dialogs for another file if it does not. It then parses
 * that file into the same parsing info, unless parsing of that file has already started. process
 * returns false whether or not a database was parsed.
 */
package eltabex.legacy_2006_2.io;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import melvotra.gui.guiFileChooser;

public class DatabaseProcessor extends AFDSRecordProcessor
{
	public DatabaseProcessor( FDSParsingInfo parsingInfo )
	{
		super( parsingInfo );
	}

	public String getFDSTypeParsed()
	{
		return "DATABASE_RECORD";
	}

	public boolean process( FDSInputRecord rec ) throws FDSRecordFormatException
	{
		if( !"MISC".equals( rec.getType() ) )
		{
			return false;
		}

		FDSRecordFormatException caughtExc = null;
		boolean err = false;
		try
		{
			//Find the absolute path of the database file.
			String currentFile = getParsingInfo().getCurrentParsingFile();
			String database = getAbsolutePath( currentFile, (String)rec.getValue( "DATABASE" ) );
			// DATABASE takes precedence. DATABASE_DIRECTORY is consulted only when DATABASE is
			// absent.
			if( database == null )
			{
				String databaseDir = getAbsolutePath( currentFile, (String)rec.getValue( "DATABASE_DIRECTORY" ) );
				if( databaseDir != null )
					database = new File( databaseDir, "database4.data" ).getAbsolutePath();
			}
			//Verify the file.
			database = checkDatabaseFile( database, rec );

			//Parse the database file.
			if( database != null )
			{
				// Skipping a file whose parsing has already started stops the same database from
				// being parsed twice, including through nested parsing.
				boolean alreadyParsed = getParsingInfo().fileParsingHasStarted( database );
				if( alreadyParsed == false )
				{
					//Parse the database file.
					FDSInputFile newInputFile = new FDSInputFile();
					try
					{
						newInputFile.parseFile( database, getParsingInfo() );
					}
					catch( IOException e )
					{
						throw new FDSRecordFormatException( rec, "A file I/O exception occurred when processing " + database );
					}
				}
			}
		}
		catch( ClassCastException e )
		{
			err = true;
		}
		catch( NullPointerException e )
		{
			err = true;
		}
		catch( FDSRecordFormatException e )
		{
			err = true;
			caughtExc = e;
		}

		if( err )
		{
			if( caughtExc != null )
			{
				throw caughtExc;
			}
			throw new FDSRecordFormatException( rec );
		}
		return false;
	}

	/**
	 * A null path passes through as null without error. A missing file leads to a confirm dialog
	 * and then a file chooser. Cancel in either one throws. Otherwise the chosen path is returned
	 * without being checked again.
	 */
	private String checkDatabaseFile( String databaseFile, FDSInputRecord rec ) throws FDSRecordFormatException
	{
		boolean fileOkay = true;
		String newDatabase = databaseFile;
		if( databaseFile != null )
		{
			File f = new File( databaseFile );
			if( f.exists() == false )
			{
				int option = JOptionPane.showConfirmDialog(
					null,
					"The specified database file, \"" + databaseFile + ",\"" + "\n" +
					"does not exist.  Press \"OK\" to select another database or press \"Cancel\" to stop reading.",
					"Invalid Database",
					JOptionPane.OK_CANCEL_OPTION );

				// Only CANCEL stops. OK, or closing the dialog, opens the chooser.
				if( option == JOptionPane.CANCEL_OPTION )
					fileOkay = false;
				else
				{
					guiFileChooser dbChooser = new guiFileChooser( "data", "Database File" );
					String strCpf = getParsingInfo().getCurrentParsingFile();
					// An empty path yields a File with no parent, so the chooser is handed a null
					// directory.
					if( strCpf == null )
						strCpf = "";
					File cpf = new File( strCpf );
					File dir = cpf.getParentFile();
					dbChooser.setCurrentDirectory( dir );
					int selection = dbChooser.showOpenDialog( null );
					if( selection != JFileChooser.APPROVE_OPTION )
						fileOkay = false;
					else
					{
						File selectedFile = dbChooser.getSelectedFile();
						newDatabase = selectedFile.getAbsolutePath();
					}
				}
			}
		}
		if( fileOkay == false )
		{
			throw new FDSRecordFormatException( rec, "The database file, \"" + databaseFile + ",\" does not exist." );
		}
		return newDatabase;
	}

	public void done() throws FDSRecordFormatException
	{

	}

	/**
	 * Example: source "/runs/a.fds" with database "db/x.data" gives "/runs/db/x.data". Absolute
	 * paths and null arguments are returned unchanged.
	 */
	public static String getAbsolutePath( String sourceFile, String databaseFile )
	{
		String retDatabaseDir = databaseFile;
		if( sourceFile != null && databaseFile != null )
		{
			File dbFile = new File( databaseFile );
			if( dbFile.isAbsolute() == false )
			{
				File parseFile = new File( sourceFile );
				String parseFileParentPath = parseFile.getAbsoluteFile().getParentFile().getAbsolutePath();
				retDatabaseDir = new File( parseFileParentPath, databaseFile ).getAbsolutePath();
			}
		}
		return retDatabaseDir;
	}
}
