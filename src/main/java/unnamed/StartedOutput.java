/*
 * Records one started camera output, identified by frame number, timestamp, output sequence and
 * output number, and forwards its single result to the OutputListener. Equality and hashing cover
 * these values and the listener but not the completion flag, so a completed and an uncompleted
 * record with the same values compare equal.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public final class StartedOutput {
    /**
     * Starts false and is consulted through compareAndSet on every delivery.
     */
    public final AtomicBoolean completed = new AtomicBoolean(false);
    public final long cameraFrameNumber;
    public final long cameraOutputNumber;
    public final long cameraOutputSequence;
    public final long cameraTimestamp;
    public final boolean isOutOfOrder;
    public final OutputListener outputListener;

    public StartedOutput(boolean isOutOfOrder, long cameraFrameNumber, long cameraTimestamp, long cameraOutputSequence, long cameraOutputNumber, OutputListener outputListener) {
        this.isOutOfOrder = isOutOfOrder;
        this.cameraFrameNumber = cameraFrameNumber;
        this.cameraTimestamp = cameraTimestamp;
        this.cameraOutputSequence = cameraOutputSequence;
        this.cameraOutputNumber = cameraOutputNumber;
        this.outputListener = outputListener;
    }

    public final void deliverResult(long number, Object result) {
        // Each output may be completed only once.
        if (this.completed.compareAndSet(false, true)) {
            this.outputListener.onOutput(result);
            return;
        }
        // A second delivery throws, naming the sequence, the described frame number and the number
        // passed in, and the listener is not called again.
        throw new IllegalStateException("Output " + this.cameraOutputSequence + " at " + FrameNumbers.describe(this.cameraFrameNumber) + " for " + number + " was completed multiple times!");
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StartedOutput)) {
            return false;
        }
        StartedOutput other = (StartedOutput) obj;
        return this.isOutOfOrder == other.isOutOfOrder
                && this.cameraFrameNumber == other.cameraFrameNumber
                && this.cameraTimestamp == other.cameraTimestamp
                && this.cameraOutputSequence == other.cameraOutputSequence
                && this.cameraOutputNumber == other.cameraOutputNumber
                && this.outputListener.equals(other.outputListener);
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier chain: isOutOfOrder, frame number, timestamp, sequence and output number
        // each enter the running value, which is multiplied by 31 before the next term, and the
        // listener's hash is added last.
        return this.outputListener.hashCode() + ((Long.hashCode(this.cameraOutputNumber) + ((Long.hashCode(this.cameraOutputSequence) + ((Long.hashCode(this.cameraTimestamp) + ((Long.hashCode(this.cameraFrameNumber) + (Boolean.hashCode(this.isOutOfOrder) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // The timestamp is shown wrapped as CameraTimestamp(value=...) and the frame number
        // through FrameNumbers.describe.
        return "StartedOutput(isOutOfOrder=" + this.isOutOfOrder + ", cameraFrameNumber=" + FrameNumbers.describe(this.cameraFrameNumber) + ", cameraTimestamp=CameraTimestamp(value=" + this.cameraTimestamp + ")" + ", cameraOutputSequence=" + this.cameraOutputSequence + ", cameraOutputNumber=" + this.cameraOutputNumber + ", outputListener=" + this.outputListener + ")";
    }
}
