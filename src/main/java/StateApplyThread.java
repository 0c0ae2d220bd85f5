// Applies the queued mode and index changes of a Townsmen5 instance on a separate thread.
class StateApplyThread extends Thread {
  private final Townsmen5 owner;

  StateApplyThread(Townsmen5 owner) {
    this.owner = owner;
  }

  public void run() {
    Townsmen5.applyMode(owner, owner.queuedMode);
    Townsmen5.enterMode(owner, owner.mode);
    owner.stepCount = 0;
    // -1 marks nothing queued; resetting it after copying applies each queued index only once.
    if (owner.queuedNextIndex != -1) {
      owner.nextIndex = owner.queuedNextIndex;
      owner.queuedNextIndex = -1;
    }
    if (owner.queuedPrevIndex != -1) {
      owner.prevIndex = owner.queuedPrevIndex;
      owner.queuedPrevIndex = -1;
    }
    // lastMode thus keeps the most recent mode other than 27.
    if (owner.mode != 27) {
      owner.lastMode = owner.mode;
    }
  }
}
