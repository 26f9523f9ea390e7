M清泉：投入一株药草许愿吗？,xz0,2,投入,离开,true
;xz0=1,out
X3,1,true
k0,0,999,false
k0,1,999,true
out:
>
