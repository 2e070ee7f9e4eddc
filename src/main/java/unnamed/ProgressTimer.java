package unnamed;

/**
 * Timed progress: the percentage grows linearly from start() until durationSeconds have passed.
 */
public final class ProgressTimer extends ProgressTask {
   private long startTime;
   private int durationSeconds;
   private int percent;

   public final String getTitle() {
      return Lang.translate("c7");
   }

   public ProgressTimer(int durationSeconds) {
      this.startTime = -1L;
      this.durationSeconds = durationSeconds;
   }

   public final void start() {
      this.startTime = System.currentTimeMillis();
   }

   public final void update() {
      // Each percent lasts durationSeconds * 10 ms, and a duration of 0 finishes at once. Calling
      // update before start measures from -1 and gives a huge value.
      this.percent = this.durationSeconds == 0 ? 100 : (int)((System.currentTimeMillis() - this.startTime) / (this.durationSeconds * 1000 / 100));
   }

   public final int getProgress() {
      // Rounds down to a multiple of 10, so 57 is shown as 50.
      return this.percent / 10 * 10;
   }

   public final boolean isFinished() {
      return this.percent >= 100;
   }

   public final void onCommand(int command) {
      if (command == 1) {
         this.account.setActive(false);
      }

   }
}
