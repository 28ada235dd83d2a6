action SwitchOn(l) = { pre: l:Off effect: l:On }
action SwitchOff(l) = { pre: l:On effect: l:Off }
function Toggle(l) = switch { case l:Off => SwitchOn(l) case l:On => SwitchOff(l) }
