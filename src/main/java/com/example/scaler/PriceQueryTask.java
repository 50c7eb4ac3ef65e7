/*
 * Reads the current price of each PLU in the list from the scale and stores it in that entry's
 * m_iPrice. transferStep(0) and transferStep(1) must both succeed first. Then one command is sent
 * per entry and a 13-byte reply is read. transferStep(2) closes the exchange however the loop
 * ended.
 */
package com.example.scaler;

import com.example.data.St_Plu;
import com.example.util.SystemProperties;

import java.util.ArrayList;
import java.util.concurrent.Callable;

class PriceQueryTask implements Callable<Boolean> {
   final AclasScaler scaler;
   private final ArrayList<St_Plu> pluArray;

   PriceQueryTask(AclasScaler scaler, ArrayList<St_Plu> arrayList) {
      this.scaler = scaler;
      this.pluArray = arrayList;
   }

   @Override
   public Boolean call() throws Exception {
      boolean done = false;
      // If either opening step fails, nothing is sent, transferStep(2) is not called and the
      // result is false.
      if (this.scaler.transferStep(0, null) && this.scaler.transferStep(1, null)) {
         int size = this.pluArray.size();
         int i = 0;

         while(true) {
            if (i >= size) {
               done = true;
               break;
            }

            St_Plu plu = this.pluArray.get(i);
            byte[] bytesCmd = AclasScaler.buildPluCommand(this.scaler, (byte)85, (byte)-7, plu.m_iIndex, 0);
            if (bytesCmd == null) {
               // A null command stops the loop early, so the task returns false after closing with
               // transferStep(2).
               break;
            }

            byte[] recv = AclasScaler.sendAndReceive(this.scaler, 4, bytesCmd);
            // A reply that is missing, not 13 bytes long, or whose byte 10 fails the calcChecksum
            // check leaves that price unchanged, and the loop moves on.
            if (recv != null && recv.length == 13 && this.scaler.calcChecksum(recv, 1, 9) == recv[10]) {
               plu.m_iPrice = AclasScaler.readInt(this.scaler, recv, 6, 4);
               this.scaler.logDebug(St_Plu.decode("") + plu.m_iIndex + SystemProperties.decode("") + plu.m_iPrice);
            }

            ++i;
         }

         this.scaler.transferStep(2, null);
         return done;
      }

      return false;
   }
}
