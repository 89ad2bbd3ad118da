/*
 * Reads a comma-separated time-history file into three header lists (labels, quantities, units)
 * and rows of numbers, all inside the constructor; callers then check getError before using the
 * data. parseQuantities, parseLabels and parseUnits each consume one line from the shared reader,
 * so their call order decides which file line becomes which header. A header line that fails to
 * parse becomes an empty list instead of stopping the read. Each remaining line is parsed as one
 * row until the reader has nothing ready or a line fails.
 */
package eltabex.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import melvotra.util.CSVLineParser;
import melvotra.util.Lists;

public class TimeHistoryData
   {
   private List<String> d_labels;
   private List<String> d_quantities;
   private List<String> d_units;
   /**
    * Java cannot create generic arrays, so this is built as a raw List array from the collected
    * rows. Row lengths are not checked against the header count.
    */
   private List<Double>[] d_values;
      
   public static final int ERROR_NONE = 0;
   public static final int ERROR_GENERIC = 1;
   public static final int ERROR_OPENING = 2;
   public static final int ERROR_NTC = 3;
   public static final int ERROR_LABELS = 4;
   public static final int ERROR_QUANTITIES = 5;
   public static final int ERROR_UNITS = 6;
   /**
    * A row failure is reported as this base plus the number of rows already read; the base alone
    * means no rows were read.
    */
   public static final int ERROR_VALUES_BASE = 10;   

   /**
    * Starts as ERROR_NONE and a later step can overwrite an earlier code.
    */
   private int d_err;
   
   public TimeHistoryData( File tcFile )
      {
      BufferedReader reader = null;
      try
         {
         reader = new BufferedReader( new FileReader( tcFile ) );
         }
      catch (FileNotFoundException e)
         {
         // Returning here leaves every list and the row array null.
         d_err = ERROR_OPENING;
         return;
         }
      
      try
         {
         // Must come first, since it also skips a leading line that holds only a count.
         d_quantities = parseQuantities( reader );         
         }
      catch ( Exception e )
         {
         d_quantities = new ArrayList<String>();
         }
      
      try
         {
         d_labels = parseLabels( reader );         
         }
      catch ( Exception e )
         {
         d_labels = new ArrayList<String>();
         }
      
      try
         {
         d_units = parseUnits( reader );         
         }
      catch ( Exception e )
         {
         d_units = new ArrayList<String>();
         }
      
      // Counts rows read so far, including a header line shifted into the data.
      int value = 0;
      List<List<Double>> valueLists = new ArrayList<List<Double>>();
      
      // if the third header line is numeric, the file has no quantities
      // line: shift the headers and keep that line as the first data row
      List<Double> firstRow = convertToDataRow( d_units );
      if ( firstRow != null && !firstRow.isEmpty() )
        {
        d_units = d_quantities;
        // One blank quantity per label keeps the sizes equal for the check at the end.
        d_quantities = Lists.filled( d_labels.size(), "" );  
        valueLists.add( firstRow );
        value++;
        }
     
      try
         {
         while ( reader.ready() )
            {  
            valueLists.add( parseValues( reader ) );
            value++;
           }        
         }
      catch ( Exception e )
         {
         // Example: two rows read, the third fails, so the code is 12 and errStr reports "(3)",
         // the failing row. If the very first row fails, the code is 10, which errStr reports as
         // no data.
         d_err = ERROR_VALUES_BASE + value;
         }
      close( reader );
      // Guarded so a row-failure code is not replaced.
      if ( valueLists.isEmpty() && d_err == ERROR_NONE )
         {
         d_err = ERROR_VALUES_BASE;
         }
      
      d_values = new List[ valueLists.size() ];
      for (int i = 0 ; i < valueLists.size(); i++)
         {
         d_values[i] = valueLists.get( i );
         }
         

      // Runs last, so a size mismatch replaces any earlier code, including a row warning.
      if ( d_labels.size() != d_quantities.size() || 
           d_quantities.size() != d_units.size() )
         {
         d_err = ERROR_GENERIC;
         }
      }
   
   private List<Double> convertToDataRow( List<String> vals )
     {
     // Returns null if any entry is not a number. An empty list converts to an empty row, not
     // null; the caller does not shift the headers for it. Trailing empty entries are dropped,
     // as parseValues drops them.
     int n = vals.size();
     while ( n > 0 && vals.get( n - 1 ).length() == 0 )
       n--;
     List<Double> data = new ArrayList<Double>( n );
     try
       {
       for ( String val: vals.subList( 0, n ) )
         {
         data.add( new Double( val ) );
         }
       return data;
       }
     catch (NumberFormatException e)
       {
       return null;
       }
     }
   
   
   private void close( BufferedReader file )
      {
      try
         {
         // A failure to close is printed and otherwise ignored, so construction still finishes.
         file.close();
         }
      catch (Throwable t)
         {
         t.printStackTrace();
         }
      }
      
   public int getError()
      {
      return d_err;
      }
   
   public String errStr()
      {
      switch ( getError() )
         {
         case ERROR_NONE:
            return "no errors";
         case ERROR_GENERIC:
            return "file format error";
         case ERROR_OPENING:
            return "error opening file";
         case ERROR_NTC:
            return "error reading number of timesteps";
         case ERROR_LABELS:
            return "error reading labels";
         case ERROR_QUANTITIES:
            return "error reading quantities";
         case ERROR_UNITS:
            return "error reading units";
         case ERROR_VALUES_BASE:
            return "The input file contains no data";
         default:
            // Subtracting the base and adding one turns the code back into the 1-based failing
            // row.
            return "WARNING: list of values is incomplete (" 
               + (getError() - ERROR_VALUES_BASE + 1) + ")";
         }
      }
   
   
   public List<String> getLabels()
      {
      return d_labels;
      }
   
   
   public List<String> getQuantities()
      {
      return d_quantities;
      }
   
   
   public List<String> getUnits()
      {
      return d_units;
      }
   
   
   public List<Double> getValues( int ts )
      {
      return d_values[ts];
      }
   
   
   public int getNumValues()
      {
      return d_values.length;
      }

  
   private int parseNTC( BufferedReader reader ) throws IOException
      {
      return Integer.parseInt( reader.readLine().replaceAll(" ", "") );
      }
  
   
   private boolean isUINT( String str )
      {
      // At least one ASCII digit and nothing else; an empty string does not match.
      return str.matches( "\\d+" );
      }
      
   
   private List<String> parseLabels( BufferedReader reader ) throws IOException
      {
      List<String> labels = new ArrayList<String>();
      String line = reader.readLine();      
      List<String> vals = CSVLineParser.parse( line, ",", "'\"" );  
      for ( String val: vals )
         {
         labels.add( val.trim() );
         }
      return labels;
      }

   private List<String> parseQuantities( BufferedReader reader ) throws IOException
      {
      List<String> quans = new ArrayList<String>();
      String line = reader.readLine();
      
      // skip a leading line that holds only a number
      if ( isUINT(line.replaceAll(" ", "")) )
         {
         line = reader.readLine();
         }
            
 
         line = line.trim();
         // Commas are returned as tokens so that empty fields between or around them can be seen.
         StringTokenizer strTok = new StringTokenizer( line, ",", true );

         String lastTok = null;
         while ( strTok.hasMoreTokens() )
            {
            String tok = strTok.nextToken();
            tok = tok.trim();
            // Trace for ",a,,b,": the first comma adds "", then a, then "" for the double comma,
            // then b, and the final comma adds "" after the loop, giving five entries as split
            // with -1 would.
            if (lastTok == null && tok.equals( "," )) quans.add( "" );
            else if (lastTok == null && !tok.equals( "," )) quans.add( tok );         
            else if (lastTok.equals( "," ) && tok.equals( "," ))  quans.add( "" );
            else if (lastTok.equals( "," ) && !tok.equals( "," ))  quans.add( tok );
            else if (!lastTok.equals( "," ) && tok.equals( "," )) {}
            lastTok = tok;
            }
 
         
         // An empty line leaves lastTok null, so this throws and the constructor falls back to an
         // empty list.
         if ( lastTok.equals( "," ) )
            {
            quans.add( "" );
            }
         
         return quans;
      }

   
   private List<String> parseUnits( BufferedReader reader ) throws IOException
      {
      List<String> units = new ArrayList<String>();
      String line = reader.readLine();
      // A split limit of -1 keeps trailing empty fields, so "s,C," gives three units, like the
      // quantities line.
      String[] vals = line.split( ",", -1 );
      for (int i = 0; i < vals.length; i++)
         {
         units.add( vals[i].trim() );
         }
      return units;
      }
   
   
   private List<Double> parseValues( BufferedReader reader ) throws IOException
      {
      List<Double> values = new ArrayList<Double>(); 
      // At end of input readLine gives null and this throws; the constructor catches it as a row
      // failure.
      String line = reader.readLine().replaceAll(" ", "");
      // Without a limit, split drops trailing empty fields, so "1,2," gives two values, while an
      // empty field in the middle makes the Double conversion throw.
      String[] vals = line.split( "," );
      
      for (int i = 0; i < vals.length; i++)
         {
         values.add( new Double( vals[i] ) );
         }
      return values;
      }

   }
