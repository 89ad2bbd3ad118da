package eltabex;

class ImportErrorReporter implements Runnable
{
  ImportErrorReporter(ImportDxfRunnable owner, Throwable error) {
    this.owner = owner;
    this.error = error;
  }

  // rethrows the import failure on the thread this runs on
  public void run() {
    // Wrapping lets checked exceptions and errors leave run(); the original failure is kept as the
    // cause.
    throw new RuntimeException(error);
  }

  ///////////////////////////////////////////////////////////////////////////

  final ImportDxfRunnable owner;
  private final Throwable error;
}
