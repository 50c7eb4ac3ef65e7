/*
 * Runs a background thread that reads raw bytes from the scaler's port, splits them into frames
 * with parseHecrNew and routes each frame by its header bytes. Weight, status, extra-data and
 * dialog frames go to the matching listeners on the scaler. Replies and other frames are queued in
 * dataBuffer, where receive() waits for them. While running is true, run() calls readFromPort()
 * then parseFrames() every 5 ms, so start() must set that flag and shutdown() clears it and joins
 * the thread. appendToBuffer and receive share dataBuffer under this object's monitor and meet
 * through notify and wait.
 */
package com.example.scaler;

import com.example.data.St_Dialog06;
import com.example.util.LogThread;

import java.util.Arrays;

class ScaleReceiver extends Thread {
   final AclasScaler scaler;
   /**
    * Bytes waiting for receive(); hasData and dataLength tell how much of it is valid.
    */
   private byte[] dataBuffer;
   private int dataLength;
   private boolean hasData;
   /**
    * While true, parseFrames stops parsing and copies raw input straight to dataBuffer.
    */
   private boolean ackPending;
   private boolean needsSync;
   private St_Dialog06 dialog06Instance;
   private final int maxBufferSize = 1024;
   private final int chunkSize = 512;
   private int totalRead;
   private boolean running = false;
   /**
    * Unparsed port input; rxLength counts its valid bytes from index 0.
    */
   private byte[] rxBuffer;
   private byte[] readChunk;
   /**
    * Copy of rxBuffer kept by the stall check in parseFrames, together with lastLength and
    * repeatCount.
    */
   private byte[] lastFrame;
   private byte[] frameBuffer;
   private AclasScaler.WeightInfo m_WI;
   private AclasScaler.WeightInfoNew m_WIN;
   private int lastLength;
   private int repeatCount;
   private int rxLength;
   /**
    * True while a receive() call is in progress; only then are bytes skipped by the parser, or a
    * stalled buffer, forwarded to dataBuffer.
    */
   private boolean reading;

   /**
    * Adds bytes to dataBuffer and wakes one thread waiting in receive(). Input longer than 1024
    * bytes, a negative length or a length past either array's end is ignored. New data is appended
    * only when older data is still unread and the total stays within 512. Otherwise it overwrites
    * from index 0: for example, 500 buffered plus 20 new gives 520, so the old 500 are dropped and
    * dataLength becomes 20.
    */
   private synchronized void appendToBuffer(byte[] buffer, int length) {
      if (buffer != null && buffer.length <= maxBufferSize && length >= 0 && length <= buffer.length && length <= this.dataBuffer.length) {
         int startPos;
         if (this.hasData) {
            if (length + this.dataLength <= 512) {
               startPos = this.dataLength;
               this.dataLength += length;
            } else {
               this.scaler.logDebug(LogThread.decode("") + this.dataLength + LogThread.decode("") + length);
               startPos = 0;
               this.dataLength = length;
            }
         } else {
            startPos = 0;
            this.dataLength = length;
         }

         System.arraycopy(buffer, 0, this.dataBuffer, startPos, length);
         this.hasData = true;
         this.scaler.logDebug(LogThread.decode("") + this.dataLength + LogThread.decode("") + length + LogThread.decode("") + AclasScaler.bytesToHexString(buffer, length));
         this.notify();
      }

   }

   /**
    * Makes at most four passes over rxBuffer per call, since loopCounter starts at 3 and the loop
    * ends when it reaches 0 or rxBuffer is empty. Each pass either extracts one frame, forwards
    * raw input while an ack is pending, or handles a buffer holding no complete frame and returns.
    */
   private void parseFrames() {
      int loopCounter = 3;

      while(this.running) {
         frame: {
            if (!this.isAckPending()) {
               if (this.rxLength <= 0) {
                  return;
               }

               this.scaler.logDebug(LogThread.decode("") + String.valueOf(loopCounter) + LogThread.decode("") + this.reading + LogThread.decode("") + this.rxLength + LogThread.decode("") + AclasScaler.bytesToHexString(this.rxBuffer, this.rxLength));
               int len = this.scaler.parseHecrNew(this.rxBuffer, this.rxLength, this.frameBuffer, this.frameBuffer.length);
               // A result of 2 or less means rxBuffer held no complete frame, which the final else
               // branch handles.
               if (len > 2) {
                  this.scaler.logDebug(LogThread.decode("") + this.reading + LogThread.decode("") + len + LogThread.decode("") + AclasScaler.bytesToHexString(this.frameBuffer, len));
                  // the parser stores two length bytes at the end of the frame buffer
                  Integer skipped = AclasScaler.byteToInteger(this.scaler, this.frameBuffer[len - 2]);
                  Integer frameLen = AclasScaler.byteToInteger(this.scaler, this.frameBuffer[len - 1]);
                  // Bytes before the frame are passed on only while a receive() is waiting;
                  // otherwise they are discarded.
                  if (skipped > 0 && skipped <= this.rxLength && this.reading) {
                     this.appendToBuffer(this.rxBuffer, skipped);
                  }

                  // Moves the bytes after the frame to the front. For example, with rxLength 30,
                  // skipped 4 and frameLen 20, bytes 24..29 become 0..5 and rxLength becomes 6.
                  if (skipped + frameLen < this.rxLength) {
                     int remaining = this.rxLength - (skipped + frameLen);

                     for(int i = 0; i < remaining; ++i) {
                        this.rxBuffer[i] = this.rxBuffer[skipped + frameLen + i];
                     }

                     this.scaler.logDebug(LogThread.decode("") + remaining + LogThread.decode("") + skipped + LogThread.decode("") + AclasScaler.bytesToHexString(this.rxBuffer, remaining + skipped));
                  }

                  this.rxLength -= frameLen + skipped;
                  // A length outside 0..511 is treated as invalid and the buffer is emptied.
                  if (this.rxLength < 0 || this.rxLength >= 512) {
                     this.scaler.logDebug(LogThread.decode("") + this.rxLength + LogThread.decode("") + skipped);
                     this.rxLength = 0;
                  }

                  // Frames of one or two bytes skip all header checks and go straight to
                  // dataBuffer.
                  if (frameLen != 2 && frameLen != 1) {
                     // Frames starting 2, 85 with third byte -7, 56 or 58 switch the scaler to
                     // extended mode and are queued for receive(); break frame ends this pass.
                     if (frameLen >= 7 && this.frameBuffer[0] == 2 && this.frameBuffer[1] == 85 && (this.frameBuffer[2] == -7 || this.frameBuffer[2] == 56 || this.frameBuffer[2] == 58)) {
                        if (!this.scaler.extendedMode) {
                           AclasScaler.setExtendedMode(this.scaler, true);
                        }

                        this.appendToBuffer(this.frameBuffer, len);
                        this.scaler.logDebug(LogThread.decode("") + this.rxLength);
                        break frame;
                     }

                     // A frame starting with 18 and at least 16 long goes to handleStatusFrame
                     // instead of dataBuffer.
                     if (this.frameBuffer[0] == 18 && frameLen >= 16) {
                        if (!this.scaler.extendedMode) {
                           AclasScaler.setExtendedMode(this.scaler, true);
                        }

                        AclasScaler.handleStatusFrame(this.scaler, this.frameBuffer, len);
                     } else if (frameLen >= 16 && this.frameBuffer[0] == 2 && this.frameBuffer[1] == 85 && this.frameBuffer[2] == -12) {
                        if (!this.scaler.extendedMode) {
                           AclasScaler.setExtendedMode(this.scaler, true);
                        }

                        if (AclasScaler.parseExtraData(this.scaler, this.frameBuffer, this.scaler.extraData) && this.scaler.extraDataListener != null) {
                           this.scaler.extraDataListener.onRcvData(this.scaler.extraData);
                        }
                     } else {
                        // Any other frame is tried as a weight reading without its two trailing
                        // bytes; a result of 0 means success.
                        int weightResult = this.scaler.getWeightNew(this.frameBuffer, len - 2, this.m_WI);
                        this.scaler.logDebug(LogThread.decode("") + len + LogThread.decode("") + weightResult);
                        if (weightResult == 0) {
                           // While protocolState is -1, a weight frame starting with -85 sets the
                           // state to 0 and turns extended mode off.
                           if (this.scaler.protocolState == -1 && this.frameBuffer[0] == -85) {
                              this.scaler.protocolState = 0;
                              AclasScaler.setExtendedMode(this.scaler, false);
                           }

                           if (this.scaler.weightListener != null) {
                              this.m_WIN.setData(this.m_WI);
                              this.scaler.tareFlag = this.m_WIN.isTare;
                              // zeroAfterTare is set when tare is on and the scale is now in zero
                              // mode while the previous reading was stable and not in zero mode.
                              // lastWeightInfo is updated only after the listener call, so this
                              // test sees the prior reading.
                              if (this.scaler.tareFlag && this.m_WIN.isZeroMode && this.scaler.lastWeightInfo.isStable && !this.scaler.lastWeightInfo.isZeroMode) {
                                 this.scaler.zeroAfterTare = true;
                              }

                              this.scaler.logDebug(LogThread.decode("") + this.scaler.tareFlag + LogThread.decode("") + this.scaler.zeroAfterTare);
                              this.scaler.weightListener.onRcvData(this.m_WIN);
                              this.scaler.lastWeightInfo.setData(this.m_WIN);
                           }
                        } else {
                           // Frames whose bytes 5 and 6 are 80 and 7 are dropped. Other frames are
                           // queued unless they are dialog frames.
                           if (len <= 6 || this.frameBuffer[5] != 80 || this.frameBuffer[6] != 7) {
                              // A third byte of 65 or 84 clears needsSync before the frame is
                              // queued.
                              if (len > 3 && (this.frameBuffer[2] == 65 || this.frameBuffer[2] == 84)) {
                                 if (this.needsSync) {
                                    this.needsSync = false;
                                 }

                                 this.appendToBuffer(this.frameBuffer, len);
                                 break frame;
                              }

                              // Frames longer than 15 bytes with bytes 5 and 6 equal to -124 and 0
                              // are parsed into dialog06Instance, which is reused for every such
                              // frame.
                              if (len > 15 && this.frameBuffer[5] == -124 && this.frameBuffer[6] == 0) {
                                 AclasScaler.logHex(this.scaler, LogThread.decode(""), this.frameBuffer, len);
                                 if (this.scaler.dialogListener != null && this.dialog06Instance.parseData(this.frameBuffer, len)) {
                                    this.scaler.dialogListener.onRecvMsg(this.dialog06Instance);
                                 }
                              } else {
                                 this.appendToBuffer(this.frameBuffer, len);
                              }
                           }
                        }
                     }
                  } else {
                     this.appendToBuffer(this.frameBuffer, len);
                     this.scaler.logDebug(LogThread.decode("") + this.rxLength);
                  }
               } else {
                  // With no complete frame, repeatCount grows each pass while rxBuffer keeps the
                  // same length and content. Once the count passes 10, the stalled bytes are
                  // dropped, after first being forwarded if a receive() is waiting. A change in
                  // length stores a new copy in lastFrame and restarts the count.
                  if (!this.containsGoto(this.rxBuffer, this.rxLength)) {
                     if (this.lastLength != this.rxLength) {
                        this.lastLength = this.rxLength;
                        this.repeatCount = 0;
                        System.arraycopy(this.rxBuffer, 0, this.lastFrame, 0, this.rxLength);
                     } else if (this.sameBytes(this.rxBuffer, this.lastFrame, this.rxLength) && this.repeatCount++ > 10) {
                        this.scaler.logDebug(LogThread.decode("") + String.valueOf(loopCounter) + LogThread.decode("") + this.reading + LogThread.decode("") + this.rxLength + LogThread.decode("") + this.repeatCount);
                        if (this.reading) {
                           this.appendToBuffer(this.rxBuffer, this.rxLength);
                        }

                        this.rxLength = 0;
                        this.lastLength = 0;
                     }

                     this.scaler.logDebug(LogThread.decode("") + String.valueOf(loopCounter) + LogThread.decode("") + this.rxLength + LogThread.decode("") + this.repeatCount);
                     return;
                  }

                  // Input containing the sequence is forwarded whole and sets ackPending, so later
                  // input skips parsing until that flag is cleared.
                  this.appendToBuffer(this.rxBuffer, this.rxLength);
                  this.setAckPending(true);
                  this.rxLength = 0;
               }
            } else if (this.rxLength > 0) {
               this.appendToBuffer(this.rxBuffer, this.rxLength);
               this.rxLength = 0;
            }
         }

         if (this.rxLength <= 0 || loopCounter <= 0) {
            break;
         }

         --loopCounter;
      }

   }

   /**
    * Drops any unread bytes in dataBuffer.
    */
   public synchronized void reset() {
      this.hasData = false;
      this.dataLength = 0;
   }

   @Override
   public void run() {
      super.run();

      // Each cycle reads at most 512 bytes, parses what is buffered and sleeps 5 ms. needsSync is
      // raised when no ack is pending and the scaler reports that a sync is needed.
      while(this.running) {
         int readedLen = this.readFromPort();
         if (readedLen > 0) {
            this.totalRead += readedLen;
         }

         this.parseFrames();
         if (this.running) {
            if (!this.isAckPending() && this.scaler.isSyncNeeded()) {
               this.needsSync = true;
            }

            try {
               sleep(5L);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      this.scaler.logDebug(LogThread.decode(""));
   }

   /**
    * Clears running and wakes any thread in receive() before interrupting the reader and joining
    * it. Afterwards ackPending is cleared and the scaler's recvCache is zeroed.
    */
   public synchronized void shutdown() {
      this.running = false;
      this.notifyAll();
      this.interrupt();

      try {
         this.join();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.scaler.logDebug(LogThread.decode(""));
      this.ackPending = false;
      Arrays.fill(this.scaler.recvCache, (byte)0);
   }

   /**
    * Returns everything queued in dataBuffer, or null if nothing arrives or the wait is
    * interrupted. With clear set, earlier bytes are discarded first. If nothing is queued, it
    * waits up to timeoutMs for appendToBuffer's notify, and wait(0) means no time limit. reading
    * stays true for the whole call, so parseFrames forwards stray bytes during the wait.
    */
   public synchronized byte[] receive(int timeoutMs, boolean clear) {
      this.reading = true;
      byte[] result = null;
      this.scaler.logDebug(LogThread.decode("") + this.hasData + LogThread.decode("") + LogThread.decode("") + this.dataLength + LogThread.decode("") + clear);
      if (clear) {
         this.hasData = false;
         this.dataLength = 0;
      }

      if (!this.hasData) {
         try {
            this.scaler.logDebug(LogThread.decode("") + timeoutMs);
            this.wait(timeoutMs);
            this.scaler.logDebug(LogThread.decode("") + this.dataLength);
            if (this.dataLength <= 0) {
               this.scaler.logDebug(LogThread.decode("") + this.dataLength);
            } else {
               result = new byte[this.dataLength];
               System.arraycopy(this.dataBuffer, 0, result, 0, this.dataLength);
               this.hasData = false;
               this.dataLength = 0;
            }
         } catch (InterruptedException e) {
            this.scaler.logError(LogThread.decode("") + e.toString());
         }
      } else if (this.dataLength > 0) {
         result = new byte[this.dataLength];
         System.arraycopy(this.dataBuffer, 0, result, 0, this.dataLength);
         this.hasData = false;
         this.dataLength = 0;
      }

      this.reading = false;
      this.scaler.logDebug(LogThread.decode("") + (result == null ? LogThread.decode("") : String.valueOf(result.length)));
      return result;
   }

   public synchronized void setAckPending(boolean pending) {
      this.ackPending = pending;
   }

   public synchronized boolean isAckPending() {
      return this.ackPending;
   }

   ScaleReceiver(AclasScaler scaler) {
      this.scaler = scaler;
      this.totalRead = 0;
      this.running = false;
      this.rxBuffer = new byte[maxBufferSize];
      this.readChunk = new byte[chunkSize];
      this.lastFrame = new byte[maxBufferSize];
      this.frameBuffer = new byte[maxBufferSize];
      this.m_WI = new AclasScaler.WeightInfo();
      this.m_WIN = scaler.new WeightInfoNew();
      this.lastLength = 0;
      this.repeatCount = 0;
      this.rxLength = 0;
      this.hasData = false;
      this.reading = false;
      this.dataBuffer = new byte[maxBufferSize];
      // Starting at -1 does no harm because hasData is false, so appendToBuffer overwrites
      // dataLength.
      this.dataLength = -1;
      this.ackPending = false;
      this.needsSync = false;
      this.dialog06Instance = new St_Dialog06();
   }

   @Override
   public synchronized void start() {
      // running must be true before the thread starts, or run() would exit at once.
      this.running = true;
      super.start();
   }

   public synchronized byte[] receive(int timeoutMs) {
      return this.receive(timeoutMs, false);
   }

   // looks for the ASCII sequence "goto" in the buffer
   private boolean containsGoto(byte[] buffer, int size) {
      int i = 0;

      boolean result;
      // Checks every start position up to size - 4 without stopping at the first match; fewer than
      // four bytes gives false.
      for(result = false; i < size - 3; ++i) {
         if (buffer[i] == 103 && buffer[i + 1] == 111 && buffer[i + 2] == 116 && buffer[i + 3] == 111) {
            this.scaler.logDebug(LogThread.decode(""));
            result = true;
         }
      }

      return result;
   }

   /**
    * Same effect as setAckPending(false), so parsing resumes on the next pass.
    */
   final synchronized void clearAckPending() {
      this.ackPending = false;
   }

   /**
    * Counts bytes read from the port since construction; this read is not synchronized.
    */
   public int getTotalRead() {
      return this.totalRead;
   }

   private int readFromPort() {
      int len = this.scaler.port.readData(this.readChunk, chunkSize, 20);
      if (len > 0) {
         // If the new bytes would bring rxBuffer to 1024 or more, the unparsed bytes are dropped
         // and the chunk is stored from index 0. For example, rxLength 600 plus 500 read gives
         // 1100, so rxLength becomes 500.
         int start = this.rxLength + len < maxBufferSize ? this.rxLength : 0;
         this.rxLength = start;
         System.arraycopy(this.readChunk, 0, this.rxBuffer, this.rxLength, len);
         this.rxLength += len;
         this.scaler.logDebug(LogThread.decode("") + len + LogThread.decode("") + this.rxLength + LogThread.decode("") + AclasScaler.bytesToHexString(this.readChunk, len));
      }

      return len;
   }

   /**
    * True only when the first size bytes all match; size 0 gives false.
    */
   private boolean sameBytes(byte[] arr1, byte[] arr2, int size) {
      boolean result = false;
      int i = 0;

      while(i < size && arr1[i] == arr2[i]) {
         if (i == size - 1) {
            result = true;
            break;
         }

         ++i;
      }

      return result;
   }
}
