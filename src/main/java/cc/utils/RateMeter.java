package cc.utils;

public class RateMeter {

   public static final int SIZE = 10;

   long[] timestamps = new long[SIZE];
   int filled = 0;
   /**
    * Counts down from SIZE; newest stamp sits at head, oldest at SIZE-1.
    */
   int head = SIZE;
   double rate = 0;

   public double getRate() { return rate; }

   // Records an event and updates the rate in events per second over the last SIZE events.
   public void tick() {
      if(head <= 0) {
         // Buffer is full: shift right, dropping the oldest stamp.
         for(int i = SIZE-1; i > 0; --i) {
            timestamps[i] = timestamps[i-1];
         }
         timestamps[head] = System.currentTimeMillis();
      } else {
         --head;
         timestamps[head] = System.currentTimeMillis();
      }
      if(SIZE - head > 1) {
         double elapsed = (double) (timestamps[head] - timestamps[SIZE-1]);
         if(elapsed > 0) {
            // With ten stamps spanning 900 ms this gives 1000*9/900 = 10 per second.
            rate = 1000 * (SIZE - head - 1) / elapsed;
         } else {
            rate = 0;
         }
      }
   }
}
