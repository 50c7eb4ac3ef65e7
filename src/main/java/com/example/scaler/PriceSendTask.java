/*
 * Writes the price held in each St_Plu of the list to the scale, one command per entry built from
 * its m_iIndex and m_iPrice. Like the query task, it needs transferStep(0) and transferStep(1) to
 * succeed and sends each command through transferStep(3). Once the opening steps have passed, it
 * always finishes with transferStep(2).
 */
package com.example.scaler;

import com.example.data.St_Plu;
import com.example.io.BluetoothCtrl;

import java.util.ArrayList;
import java.util.concurrent.Callable;

class PriceSendTask implements Callable<Boolean> {
   final AclasScaler scaler;
   private final ArrayList<St_Plu> pluArray;

   PriceSendTask(AclasScaler scaler, ArrayList<St_Plu> arrayList) {
      this.scaler = scaler;
      this.pluArray = arrayList;
   }

   @Override
   public Boolean call() throws Exception {
      boolean done = false;
      if (this.scaler.transferStep(0, null) && this.scaler.transferStep(1, null)) {
         int size = this.pluArray.size();
         int i = 0;

         while(true) {
            if (i >= size) {
               done = true;
               break;
            }

            St_Plu plu = this.pluArray.get(i);
            byte[] bytesCmd = AclasScaler.buildPluCommand(this.scaler, (byte)119, (byte)-7, plu.m_iIndex, plu.m_iPrice);
            // A null command skips that entry rather than stopping the loop.
            if (bytesCmd != null) {
               // The first rejected send stops the loop, so later entries are not written and the
               // result is false.
               if (!this.scaler.transferStep(3, bytesCmd)) {
                  this.scaler.logDebug(St_Plu.decode("") + i + BluetoothCtrl.decode("") + plu.m_iIndex);
                  break;
               }

               this.scaler.logDebug(St_Plu.decode("") + plu.m_iIndex + BluetoothCtrl.decode("") + plu.m_iPrice);
            }

            ++i;
         }

         this.scaler.transferStep(2, null);
         return done;
      }

      return false;
   }
}
