package merlin.actions;

/**
    Thrown when an AMerlinOp notices that the user has requested
    that the operation be cancelled.
*/
public class CancelledException extends Exception
{
}
