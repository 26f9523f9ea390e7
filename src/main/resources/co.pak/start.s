2/c1.pak
3/s1.s
