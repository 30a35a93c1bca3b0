/**
 * Battle state over slots. Slots below unitCount are the player side and the rest are enemies, and
 * baseStats[i][0] above 0 marks a living slot.
 */
public final class GameState extends BaseCanvas {

   private byte[][]  grid;
   private byte      cursor;
   byte      state;
   byte      battleResult;
   short     animFrame;
   private short[][] cellMap;
   private int       cameraRow;
   private byte[][]  pathSteps;
   short[][][] spawnData;
   private int[][]   healAmounts; // per-slot, per-target amounts

   private byte[]  soundIds;
   private short[] drawOrder;   // priority score per slot, used for turn ordering

   private byte bombFlag;
   private byte dirty;
   private int [][] baseStats;
   private byte   unitCount;          // slots below this index are the player side
   private byte   currentIndex;       // position in the turn order
   private byte   selectedUnit;
   byte []   slotOrder;       // slot indices sorted by drawOrder


   private byte[][] actionTable;

   private byte[]   actionFlags;
   private int[]    timers;
   private byte[]   holdTimers;

   private int[]    attackBonus2;
   private int[]    defenseBonus;

   private byte[]   attackFlag;
   private byte[]   countdownB;

   private byte[]   enemyTargets;  // living enemy slot indices rebuilt by planMoves
   private byte[]   activeUnits;   // living player slot indices rebuilt by planMoves

   private byte[]   animFrames;

   private short[][] effectTable;
   private short[][] bonusTable2;
   private byte[]    enemyTypeTable;
   private byte counter;

   private boolean dirtyFlag;
   private boolean allIdle;
   private boolean isFinished;
   private boolean anyKilled;

   private int  slotCount;

   private byte[] animationIds;
   private byte[] blockBytes;


   private byte alarm;
   private byte hintShown;
     /**
      * Rebuilds the living-slot lists and the turn order, then checks for the end of the battle.
      * It advances currentIndex to the next slot that can act and plans its action. When every
      * slot has acted, it starts a new round and ticks timers. All per-slot arrays must be at
      * least baseStats.length long.
      */
     private void planMoves()
    { anyKilled=false;
            // Build the lists of living enemy and player slots
            byte k = 0;
            byte one=0;

                // A counting pass sizes the array exactly before a filling pass. If no slot is
                // alive, the array is empty.
                for (int i = unitCount; i < cellMap.length; i++) {
                    if (baseStats[i][0] > 0) { k++;}
                }
                enemyTargets = null;
                enemyTargets = new byte [k];
                k=0;
                for (int i = unitCount; i < cellMap.length; i++) {
                    if (baseStats[i][0] > 0) {
                       enemyTargets[k] = (byte)i;
                       k++;}
                }
                for (int i = 0; i < unitCount; i++) {
                    if (baseStats[i][0] > 0) { one++;}
                }
                activeUnits = null;
                activeUnits = new byte [one];
                one=0;

                for (int i = 0; i < unitCount; i++) {
                    if (baseStats[i][0] > 0) {
                       activeUnits[one] = (byte)i;
                       one++;}
                }
            for (byte i = 0; i < baseStats.length; i++) {
                slotOrder[i] = i;
                drawOrder[i] = (short)baseStats[i][12];
            }
            // Only player slots get the +100 boost, and only for action kind 2 or kind 1 with
            // sub-kind 2 or 3. A player at 40 then sorts at 140, ahead of an enemy at 90.
            for (byte i = 0; i < unitCount; i++) {
               if(actionTable[i][0] == 2 ||  (actionTable[i][0] == 1 && (actionTable[i][2] == 3 || actionTable[i][2] == 2))){


                  drawOrder[i] += 100; // High priority (100)
               }
            }

            // Bubble sort of slotOrder by descending drawOrder. Only a strictly greater score
            // swaps, so tied slots keep their lower index first. For example, scores {40, 90, 40}
            // give the order 1, 0, 2.
            for (byte i = (byte)baseStats.length; i > 0; i--) {
               for (byte j = 0; j < i - 1; j++) {
                   if (drawOrder[slotOrder[j + 1]] > drawOrder[slotOrder[j]]) {
                       byte temp = slotOrder[j];
                       slotOrder[j] = slotOrder[j + 1];
                       slotOrder[j + 1] = temp;
                   }
               }
            }
            // This scans up to slotCount, not cellMap.length. If the range is empty, the flag
            // keeps its previous value.
            for (byte i = unitCount; i < slotCount; i++) {
                allIdle = true;
                if (baseStats[i][0] > 0) {
                  allIdle = false;
                  break;
                }
            }
            for (byte i = 0; i < unitCount; i++) {
                isFinished = true;
                if (baseStats[i][0] > 0) {
                   isFinished = false;
                   break;
                }
            }

            // The battle is over. Clearing dirtyFlag stops the turn block below from running.
            if (isFinished || allIdle) {
               dirtyFlag = false;

               state = 51;
               battleResult  = 0;
               for (int i = 0; i < cellMap.length; i++) {

                    if (cellMap[i][3] != 4) {
                        animFrames[i] = 0;
                    }

                }
               for (int i = 0; i < cellMap.length; i++) {

                    // Bonuses are taken back out of stats 5 and 4 before being zeroed. Zeroing
                    // first would leave them built into the stats.
                    baseStats[i][5] -= attackBonus2[i];
                    baseStats[i][4] -= defenseBonus[i];
                    attackBonus2[i] = 0;
                    attackFlag[i] = 0;
                    defenseBonus[i] = 0;
                    countdownB[i] = 0;
                    actionFlags[i] = 0;
                    holdTimers[i] = 0;
                }

            }
            if (dirtyFlag) {
               byte i = (byte)(currentIndex+1);
               for (; i < actionTable.length; i++) {
                  // Dead slots and slots with flag 3 are skipped.
                  if (baseStats[slotOrder[i]][0] <= 0 || actionFlags[slotOrder[i]] == 3) continue;
                  currentIndex = i;
                  if (slotOrder[currentIndex] < unitCount ) {
                     // Flag 2 lets the target be any living slot on either side.
                     if (actionFlags[slotOrder[currentIndex]] == 2) {
                               actionTable[slotOrder[currentIndex]][1] = (byte)Util.random(baseStats.length);
                               actionTable[slotOrder[currentIndex]][0] = 0;
                               actionTable[slotOrder[currentIndex]][3] = 1;
                               rollSlotType(slotOrder[currentIndex]);
                               // These retry loops need no living-slot guard. This block runs only
                               // when dirtyFlag survived the end-of-battle check above, so each
                               // side still has at least one living slot to land on.
                               while (baseStats[actionTable[slotOrder[currentIndex]][1]][0] < 1) {
                                         actionTable[slotOrder[currentIndex]][1] = (byte)Util.random(baseStats.length);
                               }
                               updateAttribute(actionTable[slotOrder[currentIndex]][0], cameraRow, slotOrder[currentIndex],actionTable[slotOrder[currentIndex]][1]);
                               actionTable[slotOrder[currentIndex]][6] =  soundIds[counter];
                               // The amount is ((attack[4] - target[5]) * [6] / 10) * blockBytes *
                               // [7] / 10 plus Util.random(5), with integer truncation at each
                               // division. Example: (30 - 10) * 12 / 10 = 24, then 24 * 1 * 10 /
                               // 10 = 24, plus the random part. A target stat above the attacker's
                               // gives a negative amount.
                               healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] =(((baseStats[slotOrder[currentIndex]][4] - baseStats[actionTable[slotOrder[currentIndex]][1]][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * blockBytes[slotOrder[currentIndex]] * actionTable[slotOrder[currentIndex]][7] / 10) + Util.random(5);
                             } else if (actionTable[slotOrder[currentIndex]][0] == 0 || (actionTable[slotOrder[currentIndex]][0] == 1 && actionTable[slotOrder[currentIndex]][2] == 0) ) {
                               // the chosen target is dead: pick another living enemy
                               if (baseStats[actionTable[slotOrder[currentIndex]][1]][0] < 1) {
                                  // Offsetting by unitCount keeps the pick on the enemy side. With
                                  // 8 slots and unitCount 3, Util.random(5) + 3 lands in slots
                                  // 3..7.
                                  actionTable[slotOrder[currentIndex]][1] = (byte)(Util.random(baseStats.length - unitCount) + unitCount);
                                  while (baseStats[actionTable[slotOrder[currentIndex]][1]][0] < 1) {
                                         actionTable[slotOrder[currentIndex]][1] = (byte)(Util.random(baseStats.length - unitCount) + unitCount);
                                   }
                                   updateAttribute(actionTable[slotOrder[currentIndex]][0], cameraRow, slotOrder[currentIndex],actionTable[slotOrder[currentIndex]][1]);
                                      actionTable[slotOrder[currentIndex]][6] =  soundIds[counter];

                                  if (actionTable[slotOrder[currentIndex]][0] == 0 ) {
                                         healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] =(((baseStats[slotOrder[currentIndex]][4] - baseStats[actionTable[slotOrder[currentIndex]][1]][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * blockBytes[slotOrder[currentIndex]] * actionTable[slotOrder[currentIndex]][7] / 10) + Util.random(5);
                                   } else  if (actionTable[slotOrder[currentIndex]][0] == 1 && (actionTable[slotOrder[currentIndex]][2] != 1 || actionTable[slotOrder[currentIndex]][2] != 3 || actionTable[slotOrder[currentIndex]][2] != 2)) {
                                       // Skill amounts add a bonusTable2 value, and take no
                                       // blockBytes factor. The column comes from effectTable for
                                       // this slot's cellMap type and skill, minus one.
                                       healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] =(((bonusTable2[actionTable[slotOrder[currentIndex]][4]][ effectTable[cellMap[slotOrder[currentIndex]][0] ][actionTable[slotOrder[currentIndex]][4]]-1] + baseStats[slotOrder[currentIndex]][4] - baseStats[actionTable[slotOrder[currentIndex]][1]][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * actionTable[slotOrder[currentIndex]][7] / 10) + Util.random(5);
                                   }
                                  }
                           }
                   } else if ((byte)slotOrder[currentIndex] >= unitCount) { // enemy slots

                     // weightSum is a byte, so skill weights summing past 127 wrap around.
                     byte weightSum = 0; // sum of the skill weights of this enemy type

                     // A -1 in the first skill entry marks an enemy type with no skills.
                     if (spawnData[cellMap[slotOrder[currentIndex]][0] ][0][0] != -1 )  { // enemy type has skills to choose from

                        int ctm = 101;
                        byte r = (byte)Util.random(ctm);
                        for (int j = 0; j < spawnData[cellMap[slotOrder[currentIndex]][0]][1].length; j++){
                             weightSum += spawnData[cellMap[slotOrder[currentIndex]][0]][1][j] ;
                        }

                        // A plain attack is chosen only when r is above the skill weight sum and
                        // below 90; any other roll uses a skill. With weights 30 and 20 (sum 50),
                        // rolls 51..89 attack and the rest pick a skill.
                        if (r > weightSum && r < 90) {
                           actionTable[slotOrder[currentIndex]][0] = 0;
                           actionTable[slotOrder[currentIndex]][3] = 1;
                           rollSlotType(slotOrder[currentIndex]);
                             if (actionFlags[slotOrder[currentIndex]] == 2) {
                                        actionTable[slotOrder[currentIndex]][1] = (byte)Util.random(baseStats.length);
                                        while (baseStats[actionTable[slotOrder[currentIndex]][1]][0] < 1) {
                                        actionTable[slotOrder[currentIndex]][1] = (byte)Util.random(baseStats.length);
                                        }
                             } else {
                                        do {
                                            actionTable[slotOrder[currentIndex]][1] = (byte)Util.random(unitCount );
                                        } while (baseStats[actionTable[slotOrder[currentIndex]][1]][0] < 1);
                             }
                             updateAttribute(actionTable[slotOrder[currentIndex]][0], cameraRow, slotOrder[currentIndex],actionTable[slotOrder[currentIndex]][1]);
                             actionTable[slotOrder[currentIndex]][6] =  soundIds[counter];
                             healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] =(((baseStats[slotOrder[currentIndex]][4] - baseStats[actionTable[slotOrder[currentIndex]][1]][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * actionTable[slotOrder[currentIndex]][7] / 10) + Util.random(5);
                            } else { // pick one of the skills
                                  byte choice = 0;
                                  if (spawnData[cellMap[slotOrder[currentIndex]][0]][1].length == 1) {
                                        choice = 0;
                                  } else {
                                         r = (byte)Util.random(weightSum);
                                         // choice is first drawn uniformly over the skill count.
                                         // Only a draw of 2 or 3 is then redirected by comparing r
                                         // against the weights; draws of 0 and 1 stand as drawn.
                                         choice = (byte)Util.random(spawnData[cellMap[slotOrder[currentIndex]][0]][1].length);
                                         if (choice == 2) {
                                               if (r < spawnData[cellMap[slotOrder[currentIndex]][0]][1][0])
                                                 choice = 0;
                                               else
                                                 choice = 1;
                                         } else if (choice == 3) {
                                                // r exactly equal to the first weight fails both
                                                // tests and gives choice 2. With weights 30 and 20,
                                                // r 0..29 gives 0, r 31..49 gives 1, and the rest
                                                // give 2.
                                                if (r < spawnData[cellMap[slotOrder[currentIndex]][0]][1][0])
                                                 choice = 0;
                                               else if (r > spawnData[cellMap[slotOrder[currentIndex]][0]][1][0] && r < (spawnData[cellMap[slotOrder[currentIndex]][0]][1][0] + spawnData[cellMap[slotOrder[currentIndex]][0]][1][1]) )
                                                 choice = 1;
                                               else
                                                 choice = 2;
                                         }
                                  }
                                 // cameraRow is reused here to hold the chosen skill id. The later
                                 // updateAttribute calls and enemyTypeTable lookup read it, and
                                 // plain-attack paths pass whatever value it last held.
                                 cameraRow = spawnData[cellMap[slotOrder[currentIndex]][0] ][0][choice] ;
                                 actionTable[slotOrder[currentIndex]][0] = 1;
                                 actionTable[slotOrder[currentIndex]][3] = 2;
                                 rollSlotType(slotOrder[currentIndex]);

                              // enemyTypeTable classifies the chosen skill. Case 0 hits one
                              // target. Case 1 hits a whole side. Case 2 stores a fixed amount on
                              // one enemy-side slot. Case 3 covers a whole side using the living
                              // lists.
                              switch (enemyTypeTable[cameraRow]) {
                               case 0:
                                   actionTable[slotOrder[currentIndex]][4] = (byte) cameraRow;
                                   if (actionFlags[slotOrder[currentIndex]] == 2) {
                                        actionTable[slotOrder[currentIndex]][1] = (byte)Util.random(baseStats.length);
                                        while (baseStats[actionTable[slotOrder[currentIndex]][1]][0] < 1) {
                                        actionTable[slotOrder[currentIndex]][1] = (byte)Util.random(baseStats.length);
                                        }
                                   } else {
                                        do {
                                            actionTable[slotOrder[currentIndex]][1] = (byte)Util.random(unitCount);
                                        } while (baseStats[actionTable[slotOrder[currentIndex]][1]][0] < 1);
                                   }
                                   updateAttribute(actionTable[slotOrder[currentIndex]][0], cameraRow, slotOrder[currentIndex],actionTable[slotOrder[currentIndex]][1]);
                                   actionTable[slotOrder[currentIndex]][6] =  soundIds[counter];
                                   healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] =(((spawnData[cellMap[slotOrder[currentIndex]][0] ][2][choice]  + baseStats[slotOrder[currentIndex]][4] - baseStats[actionTable[slotOrder[currentIndex]][1]][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * actionTable[slotOrder[currentIndex]][7] / 10) +Util.random(5);
                                   break;
                               case 1:
                                   actionTable[slotOrder[currentIndex]][4] = (byte) cameraRow;
                                   actionTable[slotOrder[currentIndex]][2] = 1;
                                   if (actionFlags[slotOrder[currentIndex]] == 2) {
                                       actionTable[slotOrder[currentIndex]][1] = (byte)Util.random(baseStats.length);
                                       // The random slot only selects which side is hit. Every
                                       // slot on that side is then updated, including dead ones,
                                       // since the loop runs over indices rather than activeUnits.
                                       if (actionTable[slotOrder[currentIndex]][1] < unitCount) {
                                           for (int j = 0; j < unitCount; j++) {
                                               updateAttribute(actionTable[slotOrder[currentIndex]][0], cameraRow, slotOrder[currentIndex],j);
                                               actionTable[slotOrder[currentIndex]][6] =  soundIds[counter];
                                               healAmounts[slotOrder[currentIndex]][j] =(((spawnData[cellMap[slotOrder[currentIndex]][0] ][2][choice] + baseStats[slotOrder[currentIndex]][4] - baseStats[j][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * actionTable[slotOrder[currentIndex]][7] / 10) +Util.random(5);
                                           }
                                       } else {
                                           for (int j = unitCount; j < cellMap.length; j++) {
                                                updateAttribute(actionTable[slotOrder[currentIndex]][0], cameraRow, slotOrder[currentIndex],j);
                                                actionTable[slotOrder[currentIndex]][6] =  soundIds[counter];
                                                healAmounts[slotOrder[currentIndex]][j] =(((spawnData[cellMap[slotOrder[currentIndex]][0] ][2][choice] + baseStats[slotOrder[currentIndex]][4] - baseStats[j][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * actionTable[slotOrder[currentIndex]][7] / 10) +Util.random(5);
                                           }
                                       }
                                   } else {
                                         // Without flag 2 the whole player side is the target, and
                                         // [1] is set to 0.
                                         actionTable[slotOrder[currentIndex]][1] = 0;
                                         for (int j = 0; j < unitCount; j++) {
                                               updateAttribute(actionTable[slotOrder[currentIndex]][0], cameraRow, slotOrder[currentIndex],j);
                                               actionTable[slotOrder[currentIndex]][6] =  soundIds[counter];
                                               healAmounts[slotOrder[currentIndex]][j] =(((spawnData[cellMap[slotOrder[currentIndex]][0] ][2][choice] + baseStats[slotOrder[currentIndex]][4] - baseStats[j][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * actionTable[slotOrder[currentIndex]][7] / 10) +Util.random(5);
                                         }
                                   }
                                   break;
                               case 2:
                                   actionTable[slotOrder[currentIndex]][4] = (byte) cameraRow;
                                   if (actionFlags[slotOrder[currentIndex]] == 2) {
                                        actionTable[slotOrder[currentIndex]][1] = (byte)Util.random(baseStats.length);
                                        while (baseStats[actionTable[slotOrder[currentIndex]][1]][0] < 1) {
                                               actionTable[slotOrder[currentIndex]][1] = (byte)Util.random(baseStats.length);
                                        }
                                   } else {
                                        actionTable[slotOrder[currentIndex]][1] = (byte)(Util.random(baseStats.length - unitCount) + unitCount);
                                        while (baseStats[actionTable[slotOrder[currentIndex]][1]][0] < 1) {
                                               actionTable[slotOrder[currentIndex]][1] = (byte)(Util.random(baseStats.length - unitCount) + unitCount);
                                        }
                                   }
                                   actionTable[slotOrder[currentIndex]][2] = 2;
                                   // Only skill ids 7, 14 and 17 store an amount. Other ids leave
                                   // healAmounts as it was.
                                   if (actionTable[slotOrder[currentIndex]][4] == 7){
                                         healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = spawnData[cellMap[slotOrder[currentIndex]][0] ][2][choice];
                                   }else if (actionTable[slotOrder[currentIndex]][4] == 14 || actionTable[slotOrder[currentIndex]][4] == 17) {
                                           healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] = spawnData[cellMap[slotOrder[currentIndex]][0] ][2][choice];
                                   }

                                   break;
                               case 3:
                                   actionTable[slotOrder[currentIndex]][4] = (byte) cameraRow;
                                   actionTable[slotOrder[currentIndex]][2] = 3;
                                   if (actionFlags[slotOrder[currentIndex]] == 2) {
                                       actionTable[slotOrder[currentIndex]][1] = (byte)Util.random(baseStats.length);
                                       // activeUnits and enemyTargets were rebuilt at the top of
                                       // this call, so only slots alive at that point receive an
                                       // amount.
                                       if (actionTable[slotOrder[currentIndex]][1]<unitCount)
                                         for (int j = 0; j <  activeUnits.length;    j++) {
                                           healAmounts[slotOrder[currentIndex]][activeUnits[j]] = (((spawnData[cellMap[slotOrder[currentIndex]][0] ][2][choice]  + baseStats[slotOrder[currentIndex]][4] - baseStats[activeUnits[j]][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * actionTable[slotOrder[currentIndex]][7] / 10) + Util.random(5);
                                         }
                                        else {
                                         for (int j = 0; j <  enemyTargets.length;    j++) {
                                           healAmounts[slotOrder[currentIndex]][enemyTargets[j]] = spawnData[cellMap[slotOrder[currentIndex]][0] ][2][choice];
                                           }
                                        }
                                   } else {
                                         // The caster's own slot is stored as the target.
                                         actionTable[slotOrder[currentIndex]][1] = slotOrder[currentIndex];
                                         for (int j = 0; j < enemyTargets.length;    j++) {
                                             healAmounts[slotOrder[currentIndex]][enemyTargets[j]] = spawnData[cellMap[slotOrder[currentIndex]][0] ][2][choice];
                                         }
                                   }
                                   break;
                          }
                        }
                     } else { // enemy type without skills: plain attack
                        actionTable[slotOrder[currentIndex]][0] = 0;
                        actionTable[slotOrder[currentIndex]][3] = 1;
                        rollSlotType(slotOrder[currentIndex]);
                         if (actionFlags[slotOrder[currentIndex]] == 2) {
                                   actionTable[slotOrder[currentIndex]][1] = (byte)Util.random(baseStats.length);
                                   while (baseStats[actionTable[slotOrder[currentIndex]][1]][0] < 1) {
                                   actionTable[slotOrder[currentIndex]][1] = (byte)Util.random(baseStats.length);
                                   }
                        } else {
                                   do {
                                        actionTable[slotOrder[currentIndex]][1] = (byte)Util.random(unitCount);
                                   } while (baseStats[actionTable[slotOrder[currentIndex]][1]][0] < 1);
                        }
                                   updateAttribute(actionTable[slotOrder[currentIndex]][0], cameraRow, slotOrder[currentIndex],actionTable[slotOrder[currentIndex]][1]);
                                   actionTable[slotOrder[currentIndex]][6] =  soundIds[counter];
                                   healAmounts[slotOrder[currentIndex]][actionTable[slotOrder[currentIndex]][1]] =(((baseStats[slotOrder[currentIndex]][4] - baseStats[actionTable[slotOrder[currentIndex]][1]][5]) * actionTable[slotOrder[currentIndex]][6] / 10) * actionTable[slotOrder[currentIndex]][7] / 10) + Util.random(5);

                     }
                }
                  // slotOrder[i] is the same slot as slotOrder[currentIndex] here. Kind 3 ends
                  // with battleResult 2, kind 2 is applied at once, and any other kind hands [3]
                  // to cellMap. The break means one slot is processed per call.
                  if (actionTable[slotOrder[i]][0] == 3) {
                     state = -22;

                     battleResult  = 2;
                     animFrame = 0;
                  } else if (actionTable[slotOrder[i]][0] == 2) {
                     state = -76;

                     applyAction();
                     animFrame = 0;
                     clearInactiveSlots();
                  } else {
                     state = -91;
                     clearInactiveSlots();
                     cellMap[slotOrder[currentIndex]][3] = (short)actionTable[slotOrder[currentIndex]][3];

                  }
                  break;
               }
               // every slot has acted: start a new round
               if (i >= actionTable.length) {
                  dirtyFlag = true;
                  currentIndex = -1;
                  selectedUnit = 0;
                  // The battle is not over in this branch, so a living player slot exists and this
                  // scan stops by unitCount.
                  while (baseStats[selectedUnit][0] <= 0) {  selectedUnit++; }
                  animFrame = 0;


                  int  cp = 0;
                  // Flag 1 is cleared on dead slots so they cannot trigger the stop below.
                  for (cp = 0; cp < cellMap.length; cp++) {
                           if (baseStats[cp][0] <= 0 ) {
                              if (actionFlags[cp]   == 1) {
                                 actionFlags[cp]  = 0;
                                 timers[cp] = 0;
                                 holdTimers[cp]  = 0;
                              }
                           }
                  }
                   cp = 0;
                   for (cp = 0; cp < actionFlags.length; cp++) {
                         // The first slot with flag 1 while alarm is 0 returns at once. Slots
                         // before it have already ticked their timers, later slots are skipped,
                         // and resetTurn is not reached for them.
                         if (actionFlags[cp] == 1 && alarm == 0) {
                              state = -51;
                              hintShown = 1;
                              animFrame = 0;
                           for (int xx = 0; xx < cellMap.length; xx++) {
                              if (cellMap[xx][3] != 4) {
                                 animFrames[xx] = 0;
                              }
                           }
                              return;
                         } else {
                           // Each pathSteps entry marked 1 adds its item value once and is
                           // unmarked. Repeats in later iterations find nothing left to add.
                           for (int mm = 0; mm < pathSteps.length; mm++) {
                              if (pathSteps[mm][0] == 1) {
                                 addItemValue(0, pathSteps[mm][1], 1);
                                 pathSteps[mm][0] = 0;
                              }
                            }
                         }
                           // A flag survives while holdTimers counts down. Starting at 2, it is
                           // cleared on the third round end.
                           if (holdTimers[cp] != 0) {
                              holdTimers[cp]--;
                           } else {
                              actionFlags[cp]  = 0;
                              holdTimers[cp] = 0;
                              timers[cp] = 0;
                           }
                        // count down timed stat bonuses and remove them when they run out
                              if (attackFlag[cp] != 0) {
                                   // A count of 2 keeps the bonus through two more round ends; it
                                   // is removed on the third. Subtracting before zeroing restores
                                   // the stat.
                                   attackFlag[cp]--;
                              } else {
                                   baseStats[cp][5] -= attackBonus2[cp];
                                   attackBonus2[cp] = 0;
                                   attackFlag[cp] = 0;
                              }
                              if (countdownB[cp] != 0) {
                                   countdownB[cp]--;
                              } else {
                                   baseStats[cp][4] -= defenseBonus[cp];
                                   defenseBonus[cp] = 0;
                                   countdownB[cp] = 0;
                              }
                           // This runs once per slot, inside the loop.
                           resetTurn();



                   }
               }
            }
    	}
   }
