/*
 * Wraps a response body so that at most `remaining` bytes can be read. Ending early throws
 * EOFException, and reaching the limit closes the wrapped stream. A separate `pending` allowance
 * lets skip report bytes as skipped without touching the body; any read of one or more bytes drops
 * that allowance. An IOException from the wrapped stream closes it before being rethrown, with any
 * close failure added as suppressed.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class BoundedBodyStream extends InputStream {
   public boolean closed;
   public final InputStream stream;
   public long remaining;
   // Bytes that skip() may report before the first read without consuming the body.
   public long pending;

   public BoundedBodyStream(InputStream stream, long remaining, long pending) {
      if (stream != null) {
         // Both amounts must be non-negative, and their sum must fit in a long; the check is
         // written as a subtraction so it cannot overflow.
         if (remaining >= 0L && pending >= 0L && pending <= Long.MAX_VALUE - remaining) {
            this.stream = stream;
            this.remaining = remaining;
            this.pending = pending;
         } else {
            ErrorHelper.illegalArgument("Invalid bounded WebView stream length.");
            throw null;
         }
      } else {
         throw new NullPointerException("body");
      }
   }

   /**
    * Only status 200 or 206 is wrapped; the limit comes from length. The skip allowance from
    * offset applies only to a 206 whose trimmed range starts "bytes=" plus a digit, so
    * "bytes=100-" qualifies and "bytes=-500" does not.
    */
   public static InputStream forResponse(LocalMediaResponse response, String range) {
      int status = response.statusCode;
      // Responses with any other status get their raw body, with no limit.
      if (status == 200 || status == 206) {
         String trimmedRange;
         if (range == null) {
            trimmedRange = "";
         } else {
            trimmedRange = range.trim();
         }

         long skippable = 0L;
         // The length check ensures charAt(6) exists. regionMatches ignores case, so "BYTES=5-"
         // also qualifies.
         if (status == 206 && trimmedRange.length() > 6 && trimmedRange.regionMatches(true, 0, "bytes=", 0, 6) && trimmedRange.charAt(6) >= '0' && trimmedRange.charAt(6) <= '9') {
            skippable = response.offset;
         }

         return new BoundedBodyStream(response.body, response.length, skippable);
      } else {
         return response.body;
      }
   }

   @Override
   public int available() {
      // Reports remaining plus pending, for example 100 + 50 = 150. It returns 0 when closed or
      // when the sum would not fit in an int; the second test avoids overflow.
      return this.closed || this.remaining > Integer.MAX_VALUE || this.pending > Integer.MAX_VALUE - this.remaining ? 0 : (int)(this.remaining + this.pending);
   }

   @Override
   public void close() throws IOException {
      if (!this.closed) {
         this.closed = true;
         this.remaining = 0L;
         this.pending = 0L;
         this.stream.close();
      }
   }

   @Override
   public int read(byte[] bytes, int offset, int length) throws IOException {
      if (bytes == null) {
         throw new NullPointerException("bytes");
      } else if (offset >= 0 && length >= 0 && offset <= bytes.length - length) {
         // A zero-length request returns before clearing pending, so it does not end the skip
         // allowance.
         if (length == 0) {
            return 0;
         }

         this.pending = 0L;
         if (this.closed || this.remaining == 0L) {
            this.close();
            return -1;
         }

         try {
            // The request is clamped to the remaining bytes, so reads never pass the limit; the
            // cast is safe because the minimum is at most length.
            int read = this.stream.read(bytes, offset, (int)Math.min((long)length, this.remaining));
            if (read == -1) {
               throw new EOFException("WebView media body ended before its planned length.");
            }

            if (read != 0) {
               this.remaining -= (long)read;
               if (this.remaining == 0L) {
                  this.close();
               }
            }

            return read;
         } catch (IOException e) {
            try {
               this.close();
            } catch (IOException closeError) {
               e.addSuppressed(closeError);
            }

            throw e;
         }
      } else {
         throw new IndexOutOfBoundsException();
      }
   }

   @Override
   public long skip(long count) throws IOException {
      if (!this.closed && count > 0L) {
         long skippable = this.pending;
         if (skippable > 0L) {
            // Skips are served from the allowance first, capped at Integer.MAX_VALUE. With pending
            // 100, skip(300) returns 100, and the next skip reaches the body.
            long skipped = Math.min(Math.min(count, skippable), Integer.MAX_VALUE);
            this.pending -= skipped;
            return skipped;
         } else {
            long limit = Math.min(Math.min(count, this.remaining), Integer.MAX_VALUE);
            if (limit != 0L) {
               try {
                  long skipped = this.stream.skip(limit);
                  // Rejects a skip result outside 0..limit before using it to reduce remaining.
                  if (skipped < 0L || skipped > limit) {
                     throw new IOException("Invalid body skip result.");
                  }

                  this.remaining -= skipped;
                  if (this.remaining == 0L) {
                     this.close();
                  }

                  return skipped;
               } catch (IOException e) {
                  try {
                     this.close();
                  } catch (IOException closeError) {
                     e.addSuppressed(closeError);
                  }

                  throw e;
               }
            } else {
               return 0L;
            }
         }
      } else {
         return 0L;
      }
   }

   @Override
   public int read() throws IOException {
      // Like the array read, even a single-byte read cancels the skip allowance.
      this.pending = 0L;
      if (!this.closed && this.remaining != 0L) {
         try {
            int value = this.stream.read();
            if (value == -1) {
               throw new EOFException("WebView media body ended before its planned length.");
            }

            this.remaining -= 1L;
            if (this.remaining == 0L) {
               this.close();
            }

            return value;
         } catch (IOException e) {
            try {
               this.close();
            } catch (IOException closeError) {
               e.addSuppressed(closeError);
            }

            throw e;
         }
      }

      this.close();
      return -1;
   }
}
