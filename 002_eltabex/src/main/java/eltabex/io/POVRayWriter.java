package eltabex.io;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.JOptionPane;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.geom.PrimProps;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;
import melvotra.gui.Application;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;

public class POVRayWriter
   {
   private static final String nl = System.getProperty( "line.separator" );
   
   
   /**
    * Writes the visible objects of the model, seen through the camera of the 3D view, to a
    * POV-Ray scene file next to the image file (same name, ending .pov) and renders it into the
    * image file. The scene file is kept only if isPOVFile is set.
    */
   public static void writePOVRayFile( EltaBex pyro, String file, int width, 
                                       int height, boolean isAntiAlias, 
                                       boolean isShadows, boolean isPOVFile )
      { 
      int dot = file.lastIndexOf( '.' );
      String ending = file.substring( dot );
      File povFile = new File( file.substring( 0, dot ) + ".pov" );

      Camera cam = pyro.get3DView().getMainScene().getCamera();
      Vector3d[] camVecs = getPOVRayCamVecs( cam, width, height );
      // Orthographic cameras bring their own location as the fourth vector.
      Point3d loc = camVecs.length > 3 ? new Point3d( camVecs[3] ) : cam.getPosition();
      try
         {
         PrintWriter writer = new PrintWriter( povFile );
         writer.write( "background { color rgb < 1, 1, 1> }" + nl );
         writer.write( "camera {" + nl + ( cam instanceof OrthoCamera ? "\torthographic" : "\tperspective" ) + nl );
         writeVector( writer, "location", loc );
         writeVector( writer, "right", camVecs[0] );
         writeVector( writer, "up", camVecs[1] );
         writeVector( writer, "direction", camVecs[2] );
         writer.write( "}" + nl );
         writer.printf( "light_source{ < %.4f, %.4f, %.4f> color rgb < 1, 1, 1>%s}" + nl,
                        loc.x, loc.y, loc.z, isShadows ? "" : " shadowless" );
         writer.write( "union {" + nl );
         for ( IGeomSrc obj : pyro.getMediator().getFDSObjectManager() )
            {
            // Holes are already cut out of the obstructions they cross.
            if ( !obj.isVisible() || obj instanceof IHole )
               continue;
            IGeomSrc.DisplayGeom dispGeom = obj.getDisplayGeom( null );
            List<IPolygon> polys = GeomUtil.explodeToTypes( dispGeom.geom, IPolygon.class );
            for ( int m = 0; m < polys.size(); m++ )
               {
               IPolygon poly = polys.get( m );
               if ( poly == null )
                  continue;
               // One prop stands for all faces; otherwise there is one per face.
               PrimProps props = dispGeom.props[dispGeom.props.length == 1 ? 0 : m];
               Color c = props.d_color != null ? props.d_color
                       : props.d_surf != null ? props.d_surf.getColor() : Color.GRAY;
               if ( poly.getNumPoints() <= 4 )
                  {
                  Point3d[] points = new Point3d[poly.getNumPoints()];
                  for ( int n = 0; n < points.length; n++ )
                     points[n] = poly.getPoint( n );
                  writeTriangle( points, c.getRed(), c.getGreen(), c.getBlue(), writer );
                  }
               else
                  {
                  Mesh mesh = poly.triangulate( null, 0.0 );
                  for ( int n = 0; mesh != null && n < mesh.indices.length; n += 3 )
                     writeTriangle( new Point3d[] { mesh.vertices[mesh.indices[n]],
                                    mesh.vertices[mesh.indices[n + 1]], mesh.vertices[mesh.indices[n + 2]] },
                                    c.getRed(), c.getGreen(), c.getBlue(), writer );
                  }
               }
            }
         writer.write( "}" + nl );
         writer.close();
         }
      catch ( IOException e )
         {
         JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(),
                 Intl.__("Could not write the POV-Ray file."), 
                 Intl.__("Error While Writing POV-Ray File"), JOptionPane.ERROR_MESSAGE );
         return;
         }

      runPOVRay( ending, file, isAntiAlias, width, height );
      if ( !isPOVFile )
         povFile.delete();
      }


   private static void writeVector( PrintWriter writer, String name, Tuple3d v )
      {
      writer.printf( "\t%s < %.4f, %.4f, %.4f>" + nl, name, v.x, v.y, v.z );
      }


   /**
    * Returns the pertinent vectors of a camera's values in POV-Ray's 
    * format for camera (right vector, up vector, direction and, for
    * orthographic cameras, location).
    * The vectors are normalized and scaled according to POV-Ray's rules
    * about how this works such that we can compute all of these values
    * by simply setting up our vectors according to the up and right vector 
    * lengths desired.
    */
   private static Vector3d[] getPOVRayCamVecs( 
      Camera c, double screenWidth, double screenHeight )
      {
      // Perspective cameras yield three vectors (right, up, direction), orthographic cameras four
      // (location added), and any other camera type yields null.
      if ( c instanceof PerspectiveCamera )
         {
         PerspectiveCamera pc = (PerspectiveCamera) c;
         // The FOV goes straight into Math.tan, so it must be in radians.
         double fov = pc.getFOV();
         double zoomFactor = pc.getZoom();
         Point2d zoomLoc = pc.getZoomLoc();
         double near = pc.getNearClip();
         
         // given the fov and desired near plane, we can compute the size
         // of a regular up vector length (the tangent of half the fov is
         // essentially the same as the up vector); we account for zoom
         // in this value too
         double upLen = 2*Math.tan( fov*0.5 )*near/zoomFactor;
         // For example, with fov = PI/2, near = 1 and zoom = 1, upLen = 2; on an 800x600 screen
         // rlen = 2.6667, keeping the image's aspect ratio.
         double rlen = upLen*screenWidth/screenHeight;
         
         // now rotate the vectors and place them in p
         Vector3d rightVec = pc.getRightVector();
         // The vectors are rescaled in place, so their lengths now carry upLen and rlen instead of
         // the camera's own lengths.
         rightVec.normalize();
         rightVec.scale( rlen );
         Vector3d upVec = pc.getUpVector();
         upVec.normalize();
         upVec.scale( upLen );
         Vector3d dir = pc.getViewVector();
         dir.normalize();
         dir.scale( near );
         // produce a point according to the near plane we can then
         // pass along to the zoom procedure to get the new direction
         // and location values we need
         Point3d refPoint = new Point3d();
         refPoint.add( pc.getPosition(), dir );
         pc.translateEye( refPoint, new Vector3d( zoomLoc.x, zoomLoc.y, 0 ) );
         // The direction is rebuilt from refPoint after translateEye, so any shift it applies to
         // refPoint for the zoom location carries into the direction.
         dir.sub( refPoint, pc.getPosition() );
         
         // be sure to convert the up and right vectors to unit-lengths
         // so POV-Ray can scale them correctly itself
         double scale = 1/upVec.length();
         rightVec.scale( scale );
         upVec.scale( scale );
         dir.scale( scale );   
         
         return new Vector3d[]{ rightVec, upVec, dir };
         }
      else if ( c instanceof OrthoCamera )
         {         
         // adjust the camera to get the screen info
         OrthoCamera oc = (OrthoCamera)c;
         double subjectSize = oc.getSubjectSize();
         Vector3d dir = oc.getViewVector( oc.getReference() );            
         Vector3d upVec = oc.getUpVector();
         Vector3d rightVec = oc.getRightVector();            
         Point3d refPoint = oc.getReference();
         Point3d pos = oc.getPosition();
         
         // the subject size gives the up vector length directly; we
         // account for zoom in this value too
         double fov = oc.getSubjectSize();
         double zoomFactor = oc.getZoom();
         Point2d zoomLoc = oc.getZoomLoc();
         double near = oc.getNearClip();
         // Subject size 10 with zoom 2 gives upLen = 5; at 800x600, rlen = 6.6667.
         double upLen = fov/zoomFactor;
         double rlen = upLen*screenWidth/screenHeight;
         
         // now rotate the vectors and place them in p
         rightVec.normalize();
         rightVec.scale( rlen );
         upVec.normalize();
         upVec.scale( upLen );
         dir.normalize();
         dir.scale( near );
         // produce a point according to the near plane we can then
         // pass along to the zoom procedure to get the new direction
         // and location values we need
         refPoint = new Point3d();
         refPoint.add( oc.getPosition(), dir );
         oc.translateEye( refPoint, new Vector3d( zoomLoc.x, zoomLoc.y, 0 ) );
         // The direction is replaced by up x right, whose length is upLen*rlen when the two are
         // perpendicular (33.33 in the example). The location is stepped back from refPoint by
         // that full vector before the vector is halved.
         dir.cross( upVec, rightVec );
         Vector3d location = new Vector3d();
         location.set( refPoint );
         location.sub( dir );
         dir.scale( 0.5 );
         return new Vector3d[]{ rightVec, upVec, dir, location };
         }
      return null;
      }
  
     
   /**
    * Writes the points as a triangle to the POV-Ray file.
    */
   private static void writeTriangle( Point3d[] points, double r, double g, 
                                      double b, PrintWriter writer )
      {
      // Four points are treated as a quad and split into (0,2,3) and (0,1,2). At least three
      // points are required in every case.
      if (points.length == 4)
         {
         writer.printf( "\ttriangle{ < %.4f, %.4f, %.4f>, < %.4f, %.4f, %.4f>, < %.4f, %.4f, %.4f>\n", 
                        points[0].x, points[0].y, points[0].z,
                        points[2].x, points[2].y, points[2].z,
                        points[3].x, points[3].y, points[3].z );
         // Dividing by 256 maps 0-255 channels into [0, 1): 255 becomes 0.9961.
         writer.printf( "\t\ttexture{pigment{color rgb < %.4f, %.4f, %.4f>} ", 
                        r/256, g/256, b/256 );
         writer.write( "\t\t\tnormal {bumps .05 scale .05}}}\n" );
         }

      writer.printf( "\ttriangle{ < %.4f, %.4f, %.4f>, < %.4f, %.4f, %.4f>, < %.4f, %.4f, %.4f>\n", 
                     points[0].x, points[0].y, points[0].z,
                     points[1].x, points[1].y, points[1].z,
                     points[2].x, points[2].y, points[2].z );
      writer.printf( "\t\ttexture{pigment{color rgb < %.4f, %.4f, %.4f>} ", 
                     r/256, g/256, b/256 );
      writer.write( "\t\t\tnormal {bumps .05 scale .05}}}\n" );
      }

   
   /**
    * Write out the points as a triangle to the POV-Ray file, including 
    * texture coordinates.
    */
   private static void writeTriangle( Point3d[] points, double h, double w, 
                                      PrintWriter writer )
      {
      // UV coordinates are edge length divided by the image size, so the texture repeats every w
      // by h units. An edge of 4 with w = 2 gives u from 0 to 2, which is two repeats.
      double dist1 = points[0].distance( points[1] );
      double dist2 = points[1].distance( points[2] );
        
      Point2d pic00 = new Point2d( 0, 0 );
      Point2d pic01 = new Point2d( 0, dist2/h );
      Point2d pic10 = new Point2d( dist1/w, 0 );
      Point2d pic11 = new Point2d( dist1/w, dist2/h );

      // Both triangles read points[3], so this overload needs at least four points. The quad is
      // split into (3,2,1) and (3,0,1).
      if (points.length == 4)
         {
         writer.printf( "\ttriangle{ < %.4f, %.4f, %.4f>, < %.4f, %.4f, %.4f>, < %.4f, %.4f, %.4f>\n", 
                        points[3].x, points[3].y, points[3].z,
                        points[2].x, points[2].y, points[2].z,
                        points[1].x, points[1].y, points[1].z );
         writer.printf( "\t\t uv_vectors < %.4f, %.4f>, < %.4f, %.4f>, ", 
                        pic00.x, pic00.y, pic10.x, pic10.y );
         writer.printf( "<%.4f, %.4f>}\n", pic11.x, pic11.y );
         }

      writer.printf( "\ttriangle{ < %.4f, %.4f, %.4f>, < %.4f, %.4f, %.4f>, < %.4f, %.4f, %.4f>\n", 
                     points[3].x, points[3].y, points[3].z,
                     points[0].x, points[0].y, points[0].z,
                     points[1].x, points[1].y, points[1].z );
      writer.printf( "\t\t uv_vectors < %.4f, %.4f>, < %.4f, %.4f>, ", 
                     pic00.x, pic00.y, pic01.x, pic01.y );
      writer.printf( "<%.4f, %.4f>}\n", pic11.x, pic11.y );
      }

  
   /**
    * Runs POV-Ray, effecting the conversion from pov files to images.
    * @param ending The extension of the output file.
    * @param outputFileName The path and name of the desired output file.
    * @param isAntiAlias True is anti-aliasing is desired; false otherwise.
    * @param width The width of the desired image.
    * @param height The height of the desired image.
    * @return The exit code of POV-Ray, or -1 if it could not be run.
    */
   private static int runPOVRay( String ending, 
                                 String outputFileName, boolean isAntiAlias, 
                                 int width, int height )
      {
      String megaPovLocation = Application.getApp().getPreference("MPOVLocation");
      
      // figure out the proper commands to run
      String AA = "";
      // +A turns POV-Ray anti-aliasing on and -A turns it off.
      if ( isAntiAlias ) AA = "+A";
      else AA = "-A";
      
      String fileType = "";
      // Only PNG, PPM and Targa are mapped. Any other extension falls back to Targa, and the
      // output name is renamed to match; "shot.jpg" becomes "shot.tga".
      if ( ending.equals(".png") ) fileType = "+FN";
      else if ( ending.equals(".ppm") ) fileType = "+FP";
      else if ( ending.equals(".tga") || ending.equals(".targa") ) fileType = "+FT";
      else 
         {
         fileType = "+FT";
         outputFileName = outputFileName.replace( ending, ".tga" );
         ending=".tga"; 
         }
      
      // the command is run from the parent directory of the output file
      
      // isolate the output file name
      File outFile = new File( outputFileName );
      String output = outFile.getName();      
      
      // we also need to know the name of the input file
      String inputFileName = output.replace( ending, ".pov" );
      
      try
         {
         String[] args = new String[] 
            {
            // quote the executable in case it has spaces in the path
            "\"" + megaPovLocation + "\"", "+I"+inputFileName, "+O"+output,
            fileType, "-UV", "+w"+width, "+h"+height, AA
            };
         
         // A null environment makes the child inherit this process's environment.
         String[] env = null;
         // A name with no parent directory gives null here, and exec then runs in the current
         // working directory.
         File dir = new File( outputFileName ).getParentFile();
         
         // we need to process the output and error streams to prevent 
         // the process from hanging on large outputs
         Process p = Runtime.getRuntime().exec( args, env, dir );               
         // Both streams are read to the end and discarded before waiting for the exit code.
         InputStreamReader isr = new InputStreamReader( p.getErrorStream() );
         BufferedReader br = new BufferedReader( isr );
         String line = null;
         while ( (line = br.readLine()) != null ) {}
         isr = new InputStreamReader( p.getInputStream() );
         br = new BufferedReader( isr );
         line = null;
         while ( (line = br.readLine()) != null ) {}
         int code = p.waitFor();
         return code;
         }
      catch ( Exception e )
         {
         // Any failure to start, read from or wait on the process lands here and is reported as
         // -1.
         JOptionPane.showMessageDialog( Application.getApp().getActiveFrame(),
                 Intl.__("An unknown error ocurred while attempting to run MegaPOV."), 
                 Intl.__("Error While Executing MegaPOV"), JOptionPane.ERROR_MESSAGE );
         return -1;
         }
      }

   }
