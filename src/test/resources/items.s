#gain
gainProp 2 0 2 2 $got
getPropNum 2 2 $num
bagIsFull $full
getPropSurplus $free
addEquip 0 0 1 0
isHaveEquip 1 0 $worn
removeProp 1 2 2
getPropNum 2 2 $left
#full
gainProp 30 0 1 0 $weapons
initSkillButton
#gold
addMoney 25000
getMoney $money
getMinMoney $partial
minusMoney 30000
getMoney $refused
gainProp 1 500 0 4 $coins
getMoney $gained
minusMoney 10000
getMoney $spent
getMoneyMax $max
#limit
addMoney 25000
setMoneyLimit 10000
getMoneyLimit $limit
getMinMoney $partial
#bag
enlargeProp 1
gridNum $grid
addGameNum 2
getGameNum $games
gridNum $grown
#settings
setMoneyMultiple 3
setExpMultiple 4
setDropMultiple 5
getMoneyMultiple $money
getExpMultiple $exp
getDropMultiple $drop
#depot
addDepot 1 1 8
addDepot 700 0 4
#save
enlargeProp 1
addMoney 100
saveProp
addMoney 50
setMoneyLimit 9999
getMoney $saved
revertProp
getMoney $back
clearProp
getMoney $cleared
#init
initGame
gridNum $grid
#answers
getNum $num
getChannel $channel
isChuMo $touch
getModel
