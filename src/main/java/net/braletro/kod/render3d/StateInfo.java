/*
 * Holds the values of one state as plain public fields, plus two constant tables that describe
 * stages and survival play. StageList is built once in the static initializer with one entry per
 * stage. Each entry has a one-value first row, and each later row describes one state.
 * SurvivalInfo uses the same row layout. Nothing in this class reads the tables or fills the
 * fields, and table columns are reached only by position.
 */
package net.braletro.kod.render3d;

/**
 * Every field is public and mutable, with no accessors or checks, so any holder of an instance can
 * change it. The time fields are long while the tables store int values, so any table value, the
 * largest being 10000000, fits either type.
 */
public class StateInfo {

    public int              mBulletType;            ///!< Bullet type
    public int              mMaxSpeed;              ///!< Speed maximum
    public int              mMinSpeed;              ///!< Speed minimum
    public long             mBeginTime;             ///!< State start time
    public long             mEndTime;               ///!< State finish time
    public int              mParam1;                ///!< State depended parameter 1
    public int              mParam2;                ///!< State depended parameter 2
    public int              mParam3;                ///!< State depended parameter 3
    public int              mSPN;                   ///!< Spawns per number
    public long             mLastTime;              ///!< Last value of time


    // Per stage: the first row holds a single value, each following row describes one state.
    public static final int[][][] StageList;




	static {
		// The forty slots are filled in order, with the StageNN comment going to index NN-1: stage
		// 1 is index 0 and stage 40 is index 39. Every slot is set below, so no entry is null. The
		// row length depends on the stage group: stages 1-20 use 6 columns, 21-30 use 7, and 31-40
		// use 9. A reader must check a row's length before reading past index 5. The first column
		// is 1 in stages 1-10, 3 in 11-20, 10 in 21-30 and 11 in 31-40. Stages 30, 35 and 37-40
		// have two state rows, and the others have one.
		int[][][] stageList = new int[40][][];
		//Stage01
		stageList[0] = new int[][]{
			            new int[]{20000},
			            new int[]{ 1       , 0       ,20000   ,400 ,8,8}
		};

		//Stage02
		stageList[1] = new int[][]{
			            new int[]{20000},
			            new int[]{ 1       , 0       ,20000  , 250   ,8,8}
		};

		//Stage03
		stageList[2] = new int[][]{
			            new int[]{20000},
			            new int[]{ 1       , 0       ,20000  , 150   ,8,8}
		};

		//Stage04
		stageList[3] = new int[][]{
			            new int[]{20000},
			            new int[]{ 1       , 0       ,20000  , 100   ,8,8 }
		};

		//Stage05
		stageList[4] = new int[][]{
			            new int[]{20000},
			            new int[]{ 1       , 0       ,20000  , 70    ,8,8}
		};

		//Stage06
		stageList[5] = new int[][]{
			            new int[]{30000},
			            new int[]{ 1       , 0       ,30000  , 300   ,10,15}
		};

		//Stage07
		stageList[6] = new int[][]{
			            new int[]{30000},
			            new int[]{ 1       , 0       ,30000  , 200  ,10,15}
		};

		//Stage08
		stageList[7] = new int[][]{
			            new int[]{30000},
			            new int[]{ 1       , 0       ,30000  , 130   ,10,15}
		};

		//Stage09
		stageList[8] = new int[][]{
			            new int[]{30000},
			            new int[]{ 1       , 0       ,30000  , 90   ,10,15}
		};

		//Stage10
		stageList[9] = new int[][]{
			            new int[]{30000},
			            new int[]{ 1       , 0       ,30000  , 70   ,10,15}
		};

		//Stage11
		stageList[10] = new int[][]{
			            new int[]{20000},
			            new int[]{ 3       , 0       ,20000  , 500   ,8,8}
		};

		//Stage12
		stageList[11] = new int[][]{
			            new int[]{20000},
			            new int[]{ 3       , 0       ,20000  , 400   ,8,8}
		};

		//Stage13
		stageList[12] = new int[][]{
			            new int[]{20000},
			            new int[]{ 3       , 0       ,20000  , 300   ,8,8}
		};

		//Stage14
		stageList[13] = new int[][]{
			            new int[]{20000},
			            new int[]{ 3       , 0       ,20000  , 200   ,8,8}
		};

		//Stage15
		stageList[14] = new int[][]{
			            new int[]{20000},
			            new int[]{ 3       , 0       ,20000  , 150   ,8,8}
		};

		//Stage16
		stageList[15] = new int[][]{
			            new int[]{30000},
			            new int[]{ 3       , 0       ,30000  , 400   ,8,12}
		};

		//Stage17
		stageList[16] = new int[][]{
			            new int[]{30000},
			            new int[]{ 3       , 0       ,30000  , 350   ,8,14}
		};

		//Stage18
		stageList[17] = new int[][]{
			            new int[]{30000},
			            new int[]{ 3       , 0       ,30000  , 300   ,8,16}
		};

		//Stage19
		stageList[18] = new int[][]{
			            new int[]{30000},
			            new int[]{ 3       , 0       ,30000  , 250   ,8,18}
		};

		//Stage20
		stageList[19] = new int[][]{
			            new int[]{30000},
			            new int[]{ 3       , 0       ,30000  , 200   ,8,20}
		};

		//Stage21
		stageList[20] = new int[][]{
			            new int[]{20000},
			            new int[]{ 10      , 0       ,20000  , 2000   ,8,8,4}
		};

		//Stage22
		stageList[21] = new int[][]{
			            new int[]{20000},
			            new int[]{ 10      , 0       ,20000   , 1000   ,8,8,4}
		};

		//Stage23
		stageList[22] = new int[][]{
			            new int[]{20000},
			            new int[]{ 10      , 0       ,20000   , 1000   ,8,8,6}
		};

		//Stage24
		stageList[23] = new int[][]{
			            new int[]{20000},
			            new int[]{ 10      , 0       ,20000   , 800    ,8,8,6}
		};

		//Stage25
		stageList[24] = new int[][]{
			            new int[]{20000},
			            new int[]{ 10      , 0       ,20000   , 1500    ,8,8,8 }
		};

		//Stage26
		stageList[25] = new int[][]{
			            new int[]{30000},
			            new int[]{ 10      , 0       ,30000   , 1000    ,8,8,8 }
		};

		//Stage27
		stageList[26] = new int[][]{
			            new int[]{30000},
			            new int[]{ 10      , 0       ,30000   , 1500    ,8,8,10 }
		};

		//Stage28
		stageList[27] = new int[][]{
			            new int[]{30000},
			            new int[]{ 10      , 0       ,30000   , 1000    ,8,8,10 }
		};

		//Stage29
		stageList[28] = new int[][]{
			            new int[]{30000},
			            new int[]{ 10      , 0       ,30000   , 1500    ,8,8,12}
		};

		//Stage30
		stageList[29] = new int[][]{
			            new int[]{30000},
			            new int[]{ 10      , 0       ,20000   , 1000    ,8,8,12},
			            new int[]{ 10      , 18000   ,25000     ,1500,8,8,20}
		};

		//Stage31
		stageList[30] = new int[][]{
			            new int[]{20000},
			            new int[]{ 11      , 0            ,20000     , 4000    ,10,10,50   ,2094    ,20     }
		};

		//Stage32
		stageList[31] = new int[][]{
			            new int[]{20000},
			            new int[]{ 11      , 0            ,20000     , 3000    ,10,10,50   ,2094    ,40     }
		};

		//Stage33
		stageList[32] = new int[][]{
			            new int[]{20000},
			            new int[]{ 11      , 0            ,20000     , 5000    ,15,15,50   ,2084    ,80     }
		};

		//Stage34
		stageList[33] = new int[][]{
			            new int[]{20000},
			            new int[]{ 11      , 0            ,20000     , 5000    ,20,20,50   ,2074    ,80     }
		};

		//Stage35
		stageList[34] = new int[][]{
			            new int[]{20000},
			            new int[]{ 11      , 0            ,20000     , 5000    ,20,20,50   ,2074    ,60     },
			            new int[]{ 11      , 2000         ,20000     ,5000,20,20,50,2114,60},
		};

		//Stage36
		stageList[35] = new int[][]{
			            new int[]{20000},
			            new int[]{ 11      , 0            ,20000     , 2000    ,15,15,50   ,1551    ,40     }
		};

		//Stage37
		stageList[36] = new int[][]{
			            new int[]{20000},
			            new int[]{ 11      , 0            ,20000     , 4000    ,15,15,50   ,1561    ,60     },
			            new int[]{ 11      , 2000         ,20000     ,4000,15,15,50,1581,60}
		};

		//Stage38
		stageList[37] = new int[][]{
			            new int[]{20000},
			            new int[]{ 11      , 0            ,20000     , 4000    ,20,20,50   ,1561    ,60     },
			            new int[]{ 11      , 2000         ,20000     ,4000,20,20,50,1581,60}
		};

		//Stage39
		stageList[38] = new int[][]{
			            new int[]{20000},
			            new int[]{ 11      , 0            ,20000     , 4000    ,20,20,50   ,1561    ,60     },
			            new int[]{ 11      , 2000         ,20000     ,4000,20,20,50,1581,60}
		};

		//Stage40
		stageList[39] = new int[][]{
			            new int[]{30000},
			            new int[]{ 11      , 1000         ,30000       ,5000    ,20,20,100      ,2074    ,80     },
			            new int[]{ 11      , 0            ,30000     ,4000,20,20,100,1561,60}
		};

		// A static final field must be assigned exactly once in the initializer, so the finished
		// local array is published in one step. Only the outer reference is fixed; the inner
		// arrays can still be written at run time. In most stages the first-row value equals the
		// third column of every state row (20000 or 30000). Stage 30 differs: its first row holds
		// 30000, above rows whose third columns are 20000 and 25000.
		StageList = stageList;
	}

    /**
     * Same layout as a StageList entry: a one-value first row, then three state rows. Their first
     * columns are 1, 3 and 10, and their second columns are 0, 10000 and 18000. The last row has 7
     * columns and the others 6, so the same length check applies. Like StageList, the final
     * modifier does not stop the array contents from changing.
     */
    public static final int[][] SurvivalInfo = {
            new int[]{10000000},
            new int[]{ 1       , 0       , 10000000   , 80,10,15},
            new int[]{ 3       , 10000   ,10000000   , 10000,10,20},
            new int[]{ 10      , 18000   ,10000000     ,20000   ,6,15,10}
    };

}
