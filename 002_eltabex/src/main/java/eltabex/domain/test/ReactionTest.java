/*
 * Checks only that a Reaction can be built with a null name without throwing.
 */
package eltabex.domain.test;

import junit.framework.TestCase;

import eltabex.domain.reaction.Reaction;

/** Tests the Reaction class. */
public class ReactionTest extends TestCase
{
  public void test_new()
  {
    new Reaction(null);
  }
}
