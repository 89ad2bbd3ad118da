/*
 * Drives the EltaBex GUI from a recorded script. The constructor builds, sizes, places and shows
 * an EltaBex window only when no Application exists yet, and the single test hands a script file
 * to RobotExec.
 */
package eltabex.test;

import java.io.FileNotFoundException;

import junit.framework.TestCase;

import eltabex.EltaBex;

import melvotra.gui.Application;
import melvotra.gui.RobotExec;

public class TestSilly4 extends TestCase
{
  private EltaBex d_eltabex;
  
  public TestSilly4(String nm) {
	super(nm);
    if (Application.getApp() == null) {
      d_eltabex = new EltaBex();
      d_eltabex.procArgs("-sz1100,800");
      d_eltabex.procArgs("-loc250,200");
      d_eltabex.showApp();
    }
  }
  
  protected void setUp() {}
  protected void tearDown() {}
  
  public void test_silly4() throws FileNotFoundException
  {
    new RobotExec("C:\\Documents and Settings\\testuser\\Desktop\\script3.txt", false);
  }
  
}
