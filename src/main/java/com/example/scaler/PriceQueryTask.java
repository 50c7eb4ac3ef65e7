package com.example.scaler;

import com.example.data.St_Plu;
import com.example.util.SystemProperties;

import java.util.ArrayList;
import java.util.concurrent.Callable;

class PriceQueryTask implements Callable<Boolean> {
   final AclasScaler scaler;
   private final ArrayList pluArray;

   PriceQueryTask(AclasScaler scaler, ArrayList arrayList) {
      this.scaler = scaler;
      this.pluArray = arrayList;
   }

   @Override
   public Boolean call() throws Exception {
      boolean done = false;
      Boolean res = false;
      if (this.scaler.transferStep(0, (byte[])null) && this.scaler.transferStep(1, (byte[])null)) {
         int size = this.pluArray.size();
         int i = 0;

         while(true) {
            if (i >= size) {
               done = true;
               break;
            }

            St_Plu plu = (St_Plu)this.pluArray.get(i);
            byte[] bytesCmd = AclasScaler.buildPluCommand(this.scaler, (byte)85, (byte)-7, plu.m_iIndex, 0);
            if (bytesCmd == null) {
               break;
            }

            byte[] recv = AclasScaler.sendAndReceive(this.scaler, 4, bytesCmd);
            if (recv != null && recv.length == 13 && this.scaler.calcChecksum(recv, 1, 9) == recv[10]) {
               plu.m_iPrice = AclasScaler.readInt(this.scaler, recv, 6, 4);
               this.scaler.logDebug(St_Plu.decode("") + plu.m_iIndex + SystemProperties.decode("") + plu.m_iPrice);
            }

            ++i;
         }

         this.scaler.transferStep(2, (byte[])null);
         return done;
      }

      return res;
   }
}
