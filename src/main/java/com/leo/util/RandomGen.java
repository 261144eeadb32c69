/*
 * Fills a caller's set with distinct random integers in [begin, end] until it holds count values,
 * topping up by recursion.
 */
package com.leo.util;

import java.util.HashSet;

/*
 *  生成不重复的随机数
 */

public class RandomGen {

	public static HashSet<Integer> set = new HashSet<Integer>();
	public int count;

	public RandomGen(int num) {
		count = num;
	}

	public static RandomGen init(int num) {
		return new RandomGen(num);
	}

	public void genRadoms(int begin,int end,int num,HashSet<Integer> set) {
		// Requests for more values than the range holds return without adding anything.
		if(num > end-begin+1 || end<begin){
			return;
		} 
		for (int i = 0; i < num; i++) {  
		    // For begin 3 and end 7, Math.random()*5 truncates to 0..4, and adding 3 gives 3..7.
		    int temp = (int)(Math.random()*(end - begin + 1)) + begin;  
			set.add(temp);	 
		} 
		int setLen = set.size();
		// 数量不足，继续随机生成
		if (setLen < count) {
			genRadoms(begin,end,count - setLen,set);
		}
	}
}
