0村口
4/m1.map,/t1.png
A9,18
1
>
