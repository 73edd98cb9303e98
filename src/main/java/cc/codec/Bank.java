/*
 * Holds a short index and a table of 256 Slots, each created empty when the Bank is constructed.
 */
package cc.codec;

class Bank {
	short index;
	Slot[] slots;

	Bank() {
		slots = new Slot[256];
		for (int i = 0; i < 256; i++)
			slots[i] = new Slot();
	}
}
